/*
 * Edits manufacture orders as a master/detail document: each master row is an order with its
 * receiving warehouse, workshop and demand unit and warehouse, and each detail row is a product
 * line with quantity, unit price and value. prepareData reads system parameters and fetches code
 * tables, then prepared loads that array into local lookup datasets and configures the spread
 * grid. Most master and detail codes are resolved in pairs: a custom-edit dialog stores the picked
 * record in a shared field, and the column change listener uses that record instead of a server
 * lookup, then clears it. showRowStatus enables each document operation from the row's progress,
 * flags and privileges. runOperation and the recalculation action call the server through the
 * frame's worker and reload or refresh the rows afterwards.
 */
package com.jalratro.crosslink.manufacture.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.manufacture.document.client.WorkshopFrame;
import com.jalratro.crosslink.manufacture.document.intf.Workshop;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.crosslink.material.plan.intf.MaterialRequirement;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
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
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * 
 * Frame for Manufacture Order.<br>
 * 
 */
public class ManufactureOrderFrame extends MasterDetailFrame {
	/**
	 * Resource bundle named Res in this class's package. MSG_DONE is the only key read from it,
	 * shown after material requirements have been recalculated.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(
			ManufactureOrderFrame.class.getPackage().getName() + ".Res");

	/**
	 * One instance per document operation. The menu items share these instances through setAction,
	 * showStatus and showRowStatus enable or disable them, and runOperation tells them apart by
	 * their class.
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
	 * Unlike the other operations, this one does not go through runOperation: it calls the
	 * material requirement service directly and does not reload the orders afterwards.
	 */
	private RecalculateMrqAction recalculateMrqAction = new RecalculateMrqAction();
	/**
	 * Cache kept by loadUnitPrice: the product class whose stock cost was fetched last, and the
	 * price found for it (null when none was found). The cache key is the class alone. The order's
	 * UNIT_ID is read on each call but is not compared, so a cached price carries over between
	 * rows and orders of the same class.
	 */
	private BigDecimal lastProdClsId = null;
	private PriceValue stockPriceValue = null;
	/**
	 * Holds the flags of the order type loaded last. showRowStatus and the MFO_TYPE change
	 * listener reload it, and validateMaster reads its required flags, so it must match the
	 * current row before validation runs.
	 */
	private MfoTypeControl mfoTypeControl = new MfoTypeControl();
	/**
	 * Records passed from a custom-edit dialog to the matching column change listener. The dialog
	 * stores the picked record and returns its code. The listener then reads IDs and names from
	 * the record instead of asking the server, and sets the field back to null. The unit,
	 * warehouse, workshop and product listeners reuse a record only when its number equals the new
	 * value.
	 */
	private Record rcvWarehUnitRecord = null;
	/**
	 * Besides its dialog, prodRecord is set by the input panel listener, detailBatch and the
	 * spread-grid key validator just before PROD_CODE is written. While it is non-null, the class
	 * code and color ID listeners skip their own lookups, because the product listener fills the
	 * class and color itself.
	 */
	private Record prodRecord = null;
	private Record colorRecord = null;
	private Record editionRecord = null;
	private Record workshopRecord = null;
	private Record dmdUnitRecord = null;
	private Record dmdWarehRecord = null;
	/**
	 * Stays -1 until prepareData parses DEFAULT_DAYS_IN_DOC_FILTER. initializeFilter presets a
	 * date range only when the value is positive.
	 */
	private int defaultDocDays = -1;
	/**
	 * Components created in buildComponents. Each Jdb component shows and edits the column named
	 * by setColumnName in the dataset given to setDataSet, so renaming a column means updating
	 * these bindings as well.
	 */
	private JdbLabel chkrNameLabel;
	private JdbLabel oprNumLabel;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JLabel ttlValLabel;
	private JdbTextField ttlValField;
	private JdbTextField ttlQtyField;
	private JLabel ttlQtyLabel;
	private JLabel ttlFinValLabel;
	private JdbTextField ttlFinValField;
	private JdbTextField ttlFinQtyField;
	private JLabel ttlFinQtyLabel;
	private JLabel ttlRcvValLabel;
	private JdbTextField ttlRcvValField;
	private JdbTextField ttlRcvQtyField;
	private JLabel ttlRcvQtyLabel;
	private JLabel ttlRwkValLabel;
	private JdbTextField ttlRwkValField;
	private JdbTextField ttlRwkQtyField;
	private JLabel ttlRwkQtyLabel;
	private JLabel reqdDateLabel;
	private JdbDatePicker reqdDatePicker;
	private JLabel tasksInRcvLabel;
	private JdbTextField tasksInRcvField;
	private JPanel basicInfoPanel;
	private JPanel footerEastPanel;
	private JPanel footerWestPanel;
	private JdbLabel progressDescLabel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	private JMenuItem abolishItem;
	private JMenuItem recalculateMrqItem;
	private JMenuItem resumeItem;
	private JMenuItem suspendItem;
	private JMenuItem reuseItem;
	private JMenuItem closeItem;
	private JMenuItem uncheckItem;
	private JMenuItem checkItem;
	private JMenuItem redoItem;
	private JMenuItem confirmItem;
	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JPanel footerSouthPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	private JPanel remarksPanel;
	private JCheckBox spreadCheck;
	private JCheckBox assistInputCheck;
	private JCheckBox assistInfoCheck;
	private JLabel chkrLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JdbLabel valSumLabel;
	private JLabel ttlValDetailLabel;
	private JdbLabel qtySumLabel;
	private JLabel ttlQtyDetailLabel;
	private JdbComboBox mfEnabledCombo;
	private JLabel multiImplLabel;
	private JdbComboBox multiImplCombo;
	private JLabel mfEnabledLabel;
	private JdbTextField rcvWarehNameField;
	private JLabel rcvWarehNameLabel;
	private JdbButton findRcvWarehButton;
	private JdbTextField rcvWarehNumField;
	private JPanel rcvWarehPanel;
	private JLabel rcvWarehNumLabel;
	private JdbComboBox mfoTypeCombo;
	private JLabel mfoTypeLabel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbTextField mfoNumField;
	private JLabel mfoNumLabel;
	private JPanel footerFillerPanel;
	private JdbLabel ttlValSumLabel;
	private JLabel ttlValFooterLabel;
	private JdbLabel ttlQtySumLabel;
	private JLabel ttlQtyFooterLabel;
	/**
	 * Local lookup datasets that prepared fills from server code tables. The pick lists of the
	 * master and detail columns read their codes and descriptions from them, so they must be
	 * created before the columns that refer to them.
	 */
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet progressDataSet;
	private StorageDataSet codeDataSet;
	private StorageDataSet mfoTypeDataSet;
	/**
	 * Spread view over detailDataSet. The spread checkbox attaches it and makes it the grid's
	 * dataset, and detaches it again when cleared. Its key and value columns are set in prepared.
	 */
	private TdDataSet specTdDataSet;
	private StorageDataSet editionDataSet;
	private JLabel wsNumLabel;
	private JPanel wsNumPanel;
	private JdbTextField wsNumField;
	private JdbButton findWsButton;
	private JLabel wsNameLabel;
	private JdbTextField wsNameField;
	private JLabel dmdUnitNumLabel;
	private JPanel dmdUnitPanel;
	private JdbTextField dmdUnitNumField;
	private JdbButton findDmdUnitButton;
	private JLabel dmdUnitNameLabel;
	private JdbTextField dmdUnitNameField;
	private JLabel dmdWarehNumLabel;
	private JPanel dmdWarehPanel;
	private JdbTextField dmdWarehNumField;
	private JdbButton findDmdWarehButton;
	private JLabel dmdWarehNameLabel;
	private JdbTextField dmdWarehNameField;
	private JLabel exMfoNumLabel;
	private JdbTextField exMfoNumField;
	private JPanel fillerPanel;
	private JPanel summaryPanel;
	private JPanel controlFillerPanel;
	private JPanel controlPanel;

	/**
	 * Class record picked in the class dialog. The class code change listener consumes it and
	 * clears it in a finally block. While it is set, the color ID listener skips its own work.
	 */
	private Record prodClsRecord = null;
	/**
	 * Read from DOC_NEGATIVE_QUANTITY_ALLOWED for MFO documents. While it is false, the QTY
	 * listener rejects any value below zero.
	 */
	private boolean negativeQtyAllowed = false;
	/**
	 * Semicolon-separated unit types allowed for a receiving warehouse. The same string goes to
	 * the warehouse dialog, the typed-number lookup and the filter panel variables, so all three
	 * accept the same set.
	 */
	private String rcvWarehTypes;
	/**
	 * Both values are read for MFO documents in prepareData and handed to the product input panel
	 * in prepared.
	 */
	private String stockLimit;
	private boolean lockedAtWrongFormula;
	/**
	 * Formula naming extra product class columns. The extender adds them to the detail dataset,
	 * and the class and product listeners fill or clear them together with the fixed class
	 * columns.
	 */
	private String extensionFormula;
	/**
	 * Demand unit applied by the last syncUnitScope. UNKNOWN_ID means no demand unit, and it is
	 * the value removed from the panels on the first rebuild.
	 */
	private BigDecimal lastDmdUnitId = Global.UNKNOWN_ID;
	/**
	 * Empty until prepareData reads PSS_WAREHOUSE_SCOPE, which falls back to C. syncUnitScope
	 * compares it only with C, W and D, so any other value behaves like C for the warehouse choice
	 * but still forces a rebuild on every call.
	 */
	private String warehScope = "";

  /**
   * Binds pickers for the warehouse, operator and checker filter conditions. Each picker offers
   * only entries of the current owner company.
   */
  protected void prepareConditions() {
    // One anonymous picker serves all three condition names and branches on conditionItem.name. A
    // name not handled below leaves result null, so the picker reports that nothing was chosen.
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
        "RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM"},
        new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> valueHolder) {
        Object result = null;

        if (conditionItem.name.equals("RCV_WAREH_NUM")) {
          // Lists units of type WH under the owner company taken from the session environment, so
          // the condition can only name warehouses of the logged-in owner.
          RecordSet rs = SysOwnerUnitSelectDialog.select(
              ManufactureOrderFrame.this,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "WH", null, true, true);

          if (rs != null) {
            // Several picks return a String array and a single pick returns a plain String. A
            // cancelled dialog leaves the condition unchanged.
            if (rs.recordCount() > 1) {
              result = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[]) result)[i] = rs.getRecord(i).getField(
                    "UNIT_NUM").getString();
              }
            }
            else {
              result = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else if (conditionItem.name.equals("OPR_NUM") ||
                 conditionItem.name.equals("CHKR_NUM")) {
          // Operator and checker conditions pick from the same list: personnel of type US under
          // the owner company. Only the PRSNL_NUM of each pick is kept.
          RecordSet rs = SysOwnerPersonnelSelectDialog.select(
              ManufactureOrderFrame.this,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "US", null, true, true);

          if (rs != null) {
            if (rs.recordCount() > 1) {
              result = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ( (String[]) result)[i] = rs.getRecord(i).getField(
                    "PRSNL_NUM").getString();
              }
            }
            else {
              result = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }

        // The value holder is only touched on a real pick, and the return value tells the caller
        // whether anything was chosen.
        if (result != null) {
          valueHolder.value = result;
        }
        return result != null;
      }
    });
  }

  /**
   * Fills UNIT_PRICE of the current row of dataSet from the stock cost of its product class at the
   * order's unit. This requires PROD_CLS_ID to be set, since a null class fails on equals.
   */
  private void loadUnitPrice(DataSet dataSet) throws Exception {
		// The row's product class is read from whichever dataset the caller passes, which is the
		// detail dataset in every call shown here.
		BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
		BigDecimal unitId = this.masterDataSet.getBigDecimal("UNIT_ID");
		VariantHolder otherValueHolder = new VariantHolder();

		// The stock cost is only fetched again when the product class changes.
		if (!prodClsId.equals(this.lastProdClsId)) {
			// A new stub is created for each class change. For example, lines of classes A, A, B
			// and A query the server for A, reuse the cached value for the second A, query for B,
			// and query for A again. getByUnit fills unitPriceHolder and returns false when the
			// unit has no stock cost for the class.
			StockCost stockCost = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);

			VariantHolder unitPriceHolder = new VariantHolder();
			if (stockCost.getByUnit(unitId,
                    Global.GLOBAL_ID,
			                        prodClsId,
					unitPriceHolder,
					otherValueHolder)) {
				// A fresh PriceValue is created for each found price, and only its unitPrice is
				// filled and read here.
				this.stockPriceValue = new PriceValue();
				this.stockPriceValue.unitPrice = (BigDecimal) unitPriceHolder.value;
			}
			else {
				this.stockPriceValue = null;
			}
		}
		// The class is recorded even when no price was found, so a class without a stock cost is
		// not queried again until another class comes between.
		this.lastProdClsId = prodClsId;
		if (this.stockPriceValue != null) {
			dataSet.setBigDecimal("UNIT_PRICE",
									  this.stockPriceValue.unitPrice);
		}
		else {
			// With no stock cost the price becomes zero, not null, so validateDetail's UNIT_PRICE
			// required check passes.
			dataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
		}
	}

	/**
	 * Sends the current product context to the info panel, but only while it is shown. The spread
	 * grid sends class, color and edition, while the flat grid sends the product id.
	 */
	private void sendAssistEvent() {
		// Nothing is sent while the info panel is hidden. DetailAssisInfoCheckItemListener calls
		// this again when the panel is shown, so the panel catches up with the current row.
		if (this.assistInfoCheck.isSelected()) {
			HashMap map = new HashMap();
			// The spread checkbox decides the map's keys, so the info panel receives either a
			// class, color and edition context or a single product. Any of these values may be
			// null on an empty row.
			if (this.spreadCheck.isSelected()) {
				map.put("PROD_CLS_ID",
						this.specTdDataSet.getBigDecimal("PROD_CLS_ID"));
				map.put("COLOR_ID", this.specTdDataSet.getBigDecimal("COLOR_ID"));
				map.put("EDITION", this.specTdDataSet.getString("EDITION"));
			}
			else {
				map.put("PROD_ID", this.detailDataSet.getBigDecimal("PROD_ID"));
			}
			this.pssInfoPanel.sendEvent(map);
		}
	}

	/**
	 * Rebuilds the unit scope of the info and input panels from the owner company, the receiving
	 * warehouse and the demand unit or warehouse. The result depends on the PSS_WAREHOUSE_SCOPE
	 * value: C means company, W and D mean warehouses.
	 */
	private void syncUnitScope() {
		// Falls back to UNKNOWN_ID when no demand unit is set, so the comparisons below never see
		// null.
		BigDecimal unitId = Global.UNKNOWN_ID;
		if (!this.masterDataSet.isNull("DMD_UNIT_ID")) {
			unitId = this.masterDataSet.getBigDecimal("DMD_UNIT_ID");
		}
		// The owner company is always part of the scope, and its warehouses are removed and added
		// again on each rebuild.
		BigDecimal companyId = (BigDecimal)
			Consumer.getDefaultConsumer().getEnv("OWNER_ID");

		boolean update = false;
		// The first call only adds the owner company. Later calls rebuild the scope when the
		// demand unit changed, and always when the scope is not C.
		if (this.pssInfoPanel.getUnitScope().recordCount() == 0) {
			// Unit scope is still empty.
			this.pssInfoPanel.addCompany(companyId);
			update = true;
		}
		else if (unitId.compareTo(this.lastDmdUnitId) != 0 ||
				!this.warehScope.equals("C")) {
			update = true;
		}

		// For example, with scope C and the demand unit going from none to unit 7: the owner's
		// warehouses and the UNKNOWN_ID entries are removed, the owner's warehouses are added
		// back, and then company 7 and its warehouses are added. A later call with unit 7 again
		// changes nothing.
		if (update) {
			// The previous demand unit's entries are removed before the new ones are added, so
			// switching demand units never leaves stale warehouses behind.
			this.pssInfoPanel.removeWarehouses(companyId);
			this.pssInfoPanel.removeWarehouses(this.lastDmdUnitId);
			this.pssInfoPanel.removeCompany(this.lastDmdUnitId);

			// The && binds tighter than ||, so W always adds the warehouse, even a null one. D
			// adds it only when it is set and otherwise falls back to the whole company.
			if (this.warehScope.equals("W") ||
					this.warehScope.equals("D") &&
					!this.masterDataSet.isNull("RCV_WAREH_ID")) {
				this.pssInfoPanel.addWarehouses(new BigDecimal[] {
						this.masterDataSet.getBigDecimal("RCV_WAREH_ID")});
			}
			else {
				this.pssInfoPanel.addWarehouses(companyId);
			}

			// A demand unit becomes a scope company only when it is set. Its own warehouses are
			// added as a whole unless a specific demand warehouse is added instead.
			if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
				this.pssInfoPanel.addCompany(unitId);
			}
			if (this.warehScope.equals("W") ||
					this.warehScope.equals("D") &&
					!this.masterDataSet.isNull("DMD_WAREH_ID")) {
				this.pssInfoPanel.addWarehouses(new BigDecimal[] {
						this.masterDataSet.getBigDecimal("DMD_WAREH_ID")});
			}
			else if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
				this.pssInfoPanel.addWarehouses(unitId);
			}

			// Refreshed once, after all removals and additions. The input panel is then given the
			// info panel's scope record set, so both panels cover the same units.
			this.pssInfoPanel.refreshUnitScope();

			this.productInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
			this.productInputPanel.refreshUnitScope();

			// The input panels get the receiving warehouse only when a row exists and the
			// warehouse is filled in.
			if ( (!this.masterDataSet.isEmpty() ||
					this.masterDataSet.isEditingNewRow()) &&
					!this.masterDataSet.isNull("RCV_WAREH_ID")) {
				this.pssInfoPanel.setUnitId(this.masterDataSet.getBigDecimal(
						"RCV_WAREH_ID"));
				this.productInputPanel.setUnitId(this.masterDataSet.getBigDecimal(
						"RCV_WAREH_ID"));
			}
		}
		// Always recorded, so the next call compares against the unit just applied.
		this.lastDmdUnitId = unitId;
	}

	/**
	 * Bounds are set before the components are built and pack runs afterwards, so the final size
	 * follows the layout's preferred sizes. A failure during construction is only printed, and the
	 * frame keeps whatever was built before it.
	 */
	public ManufactureOrderFrame() {
		this.setBounds(0, 0, 720, 660);
		try {
			this.buildComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.pack();

		// Fills the owner unit fields on every new master row.
		this.masterDataSet.addEditListener(new MasterDataSetEditListener());
		// Quantities in the input panel are read from the detail rows, so a product already listed
		// shows its present quantity.
		this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(this.detailDataSet,
			null, null);
		// Receives product code and quantity pairs from the input panel. For each record, the line
		// with the same PROD_CODE is updated, or a new line is added when there is none.
		this.productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet recordSet) {
				// Input is ignored while the grid is read-only, for example after the order was
				// confirmed.
				if (!detailTable.isEditable()) {
					return;
				}

				// The open cell edit is committed and the row posted first, so the locate below
				// sees the current values.
				if (detailTable.isEditing()) {
					detailTable.getCellEditor().stopCellEditing();
				}

		        // Posts on the grid's current dataset, which is the spread view in spread mode and
		        // the detail dataset otherwise.
		        detailTable.getDataSet().post();
		        // Key row scoped to PROD_CODE only. It is reused for the lookup of every input
		        // record.
		        DataRow keyRow = new DataRow(detailDataSet, "PROD_CODE");
		        boolean addUp = productInputPanel.isAccumulative();
		        boolean replace = productInputPanel.isOverwrite();
		        for (int i = 0; i < recordSet.recordCount(); i++) {
		        	prodRecord = recordSet.getRecord(i);
		            String prodCode = prodRecord.getField("PROD_CODE").getString();
		            BigDecimal qty = prodRecord.getField("QTY").getNumber();
		            boolean existed = false;

		            keyRow.setString("PROD_CODE", prodCode);
		            // Option 32 is passed to locate, here used to find an existing line with the
		            // same product code.
		            if (detailDataSet.locate(keyRow, Locate.FIRST)) {
		            	// A duplicate code fails when the panel neither accumulates nor
		            	// overwrites. Accumulate adds the quantity, overwrite replaces it.
		            	if (!addUp && !replace) {
		                    throw new DataSetException(
                            		MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_OBJECT_HAS_EXISTED"),
                                         DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                                         prodCode));
		                }

		            	existed = true;
		            	detailDataSet.editRow();
		        		// For example, with 3 units of a code already on a line and an input of 2,
		        		// accumulate mode gives 5 and overwrite mode gives 2.
		        		detailDataSet.setBigDecimal("QTY",
	                            addUp ? detailDataSet.getBigDecimal("QTY").add(qty) :
	                            qty);

		            	detailDataSet.post();
	                    // Cleared so the code change listener does not reuse this record for a
	                    // later row.
	                    prodRecord = null;

	                    detailDataSet.goToRow(detailDataSet.getRow());
		            }

		            if (!existed) {
		                // Stays null unless the spread row under the cursor has the same class as
		                // the new product.
		                BigDecimal[] unitPrices = null;
		                // In the spread grid, a new product of the class under the cursor inherits
		                // that row's price instead of a server lookup.
		                if (detailTable.getDataSet() == specTdDataSet &&
		                    specTdDataSet.getBigDecimal("PROD_CLS_ID").equals(
		                        prodRecord.getField("PROD_CLS_ID").getNumber())) {
		                    unitPrices = new BigDecimal[] {
		                        specTdDataSet.getBigDecimal("UNIT_PRICE")};
		                }

			        	detailDataSet.insertRow(false);
			        	// prodRecord is set again right before the PROD_CODE assignment, so the
			        	// code change listener uses it instead of querying the server.
			        	prodRecord = recordSet.getRecord(i);

		        		detailDataSet.setString("PROD_CODE", prodCode);
		                if (unitPrices != null) {
		                    detailDataSet.setBigDecimal("UNIT_PRICE", unitPrices[0]);
		                }
		                else if (detailTable.getDataSet() == specTdDataSet) {
	                    try {
	                        loadUnitPrice(detailDataSet);
	                    }
	                    catch (Exception ex) {
	                        // Only the message of a failed price lookup is carried into the
	                        // DataSetException, which stops the loop over the remaining input
	                        // records.
	                        throw new DataSetException(ex.getMessage());
	                    }
		                }
			        	// QTY is written after PROD_CODE because the QTY listener rounds with
			        	// QTY_DIGIT, which the product listener fills from the product record.
			        	detailDataSet.setBigDecimal("QTY", qty);
			        	detailDataSet.post();
		            }
		        }
			}
		};

	}

	/**
	 * Its return value is the argument that prepared receives. Besides gathering code tables, it
	 * reads every system parameter that this frame uses for MFO documents into fields.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = ManufactureOrder.class;
		// An order is keyed by owner unit and order number. Detail lines are keyed by PROD_CODE
		// alone, which matches the duplicate check that the input panel listener performs with
		// locate.
		this.keyColumns = new String[] {
			"UNIT_ID", "MFO_NUM"
		};
		this.detailKeyColumns.put(this.detailDataSet, new String[] {
			"PROD_CODE"
		});

    try {
      // The value must parse as an integer, and any failure leaves defaultDocDays at -1.
      this.defaultDocDays = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER"));
    }
    catch (Exception ex) {
      // The default filter days stay disabled when the parameter is not usable.
    }

		// The order of this array is read by index in prepared. Index 5 is the spec values, 6 the
		// captions, 7 the default spec number and 8 the editions, so insert new entries only at
		// the end.
		Object[] results = new Object[] {
			SysCodeHelper.getRecordSet("BOOLEAN"),
			SysCodeHelper.getRecordSet("MFO_PROG"),
			BusinessTypeHelper.getByUserDocType(null, "MFO"),
			ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
			SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
			SpecHelper.getDefaultSpecNumber(),
			SysCodeHelper.getRecordSet("EDITION"), };

		// Each parameter below is read for the MFO document type through PatternedCodeTable, so
		// the same parameter can hold different values for other document types.
		this.negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] {"MFO"}, null));
		this.rcvWarehTypes = new PatternedCodeTable(
				SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES"))
				.get(new String[] {"MFO"}, null);
		// Several allowed types are written with | in the parameter. They are turned into ; here,
		// and the type WH is used when none is given.
		if (this.rcvWarehTypes != null && this.rcvWarehTypes.length() > 0) {
			// For example, a parameter value A|B becomes A;B.
			this.rcvWarehTypes = this.rcvWarehTypes.replaceAll("\\|", ";");
		}
		else {
			this.rcvWarehTypes = "WH";
		}
		this.stockLimit = new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
				.get(new String[] {"MFO"}, null);
		this.lockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
				.get(new String[] {"MFO"}, null));
		// The order number field is editable only when DOC_NUMBER_EDITABLE allows it for MFO
		// documents.
		this.masterComponents.put(this.mfoNumField,
				BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
				.get(new String[] {"MFO"}, null)));
		// The formula for the extra class columns is read here. prepared uses it to extend the
		// detail dataset, and the class and product listeners use it to fill those columns.
		this.extensionFormula = DocProductClassColumnsExtender.getFormula("MFO");
		this.warehScope = new PatternedCodeTable(
				SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE"))
				.get(new String[] {"MFO"}, null);
		// A missing scope falls back to C, the company-wide scope in syncUnitScope.
		if (this.warehScope == null || this.warehScope.length() == 0) {
			this.warehScope = "C";
		}
		return results;
	}

	/**
	 * The order of steps matters: the lookup datasets and the spread key columns are set up before
	 * the spread checkbox is clicked, because that click attaches the spread view to the detail
	 * dataset.
	 */
	protected void prepared(Object result) {
		Object[] results = (Object[]) result;

		// Index 0, the BOOLEAN code set, backs every yes/no pick list: MF_ENABLED, MULTI_IMPL,
		// EFFECTIVE, SUSPENDED and CANCELLED. Index 1 holds the progress codes and index 2 the
		// order types available to this user's document type.
		DataSetHelper.loadFromRecordSet(this.codeDataSet, (RecordSet) results[0]);
		DataSetHelper.loadFromRecordSet(this.progressDataSet,
				(RecordSet) results[1]);
		DataSetHelper.loadFromRecordSet(this.mfoTypeDataSet,
				(RecordSet) results[2]);

		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) results[3]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) results[4]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet,
				(RecordSet) results[8]);

		// The multi-line headers group the expanded spec columns by SPEC_GRP_ID, using the mode,
		// fixed line count and group map from SpecHelper.
		this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.detailTable.setHeaderFixedLineCount(SpecHelper.
				getSpecHeaderFixedLineCount());
		this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Columns copied into every expanded spec cell of the spread grid. The extender may append
		// class columns to this list before the key columns are set.
		StringBuffer keyColumnsSql = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE");
		DocProductClassColumnsExtender.extend(this.extensionFormula, this.detailDataSet,
											  keyColumnsSql, null);

		// Key columns of the spread grid: product class, color and edition, with SPEC_NUM expanded
		// across the columns per spec group.
		this.specTdDataSet.
				setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + keyColumnsSql.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS", }
				);

		// Only QTY and VAL can be entered in the spread grid. The received figures are shown but
		// read-only.
		this.specTdDataSet.setValueColumns(new String[] {"QTY=#S", "VAL=S","RCV_QTY=#S", "RCV_VAL=S", });
        this.specTdDataSet.setEnabledValueColumns(new String[] { 
                "QTY", "VAL",
                });

		// The expanded key name must be SPEC_NUM so that it matches the key column given with the
		// :: expansion above.
		this.specTdDataSet.setExpandedKeyValues((ArrayList) results[5]);
		this.specTdDataSet.setExpandedKeyCaptions((HashMap) results[6]);
		this.specTdDataSet.setExpandedKeyName("SPEC_NUM");
		this.specTdDataSet.setDefaultExpandedKeyValue( (Variant) results[7]);

		// Both labels start hidden. showRowStatus shows each one when the current order is
		// suspended or cancelled.
		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);

		// The cost view privilege is checked only when DOC_STOCK_COST_VIEW_CONTROL is on.
		// Otherwise every price and value column stays visible.
		boolean viewStockCost = BoolStr.getBoolean(SysParameterHelper.
												   getValue("DOC_STOCK_COST_VIEW_CONTROL"));
		VariantHolder viewStockCostHolder = new VariantHolder();
		// When cost viewing is controlled and the user lacks the privilege, every price and value
		// column is hidden and the value fields are unbound from their columns, so the numbers are
		// not shown anywhere.
		if (viewStockCost &&
				!SysUserPaHelper.validate(null,
										  "DOC_STOCK_COST_VIEW",
										  Global.UNKNOWN_ID,
										  viewStockCostHolder)) {
			this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			this.detailDataSet.getColumn("VAL").setVisible(0);
			this.detailDataSet.getColumn("FIN_VAL").setVisible(0);
			this.detailDataSet.getColumn("RCV_VAL").setVisible(0);
			this.detailDataSet.getColumn("RWK_VAL").setVisible(0);
			this.ttlValDetailLabel.setVisible(false);
			this.valSumLabel.setVisible(false);
			this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_FIN_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_RWK_VAL").setVisible(0);
			this.ttlValFooterLabel.setVisible(false);
			this.ttlValSumLabel.setVisible(false);
			// Setting the column name to null unbinds these fields, so they stay empty instead of
			// showing the order totals.
			this.ttlValField.setColumnName(null);
			this.ttlFinValField.setColumnName(null);
			this.ttlRcvValField.setColumnName(null);
			this.ttlRwkValField.setColumnName(null);
		}

		// doClick, rather than setSelected, runs the listeners so the grid and panels switch over
		// as a user click would.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
			this.spreadCheck.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper.getValue(
				"PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			this.assistInputCheck.doClick();
		}

		// The stock limit and the freeze-at-wrong-formula flag read in prepareData take effect in
		// the input panel here.
		this.productInputPanel.setStockLimit(stockLimit);
		this.productInputPanel.setFreezeAtWrong(lockedAtWrongFormula);

		// Variables for the filter panel: the privilege that limits which receiving warehouses can
		// be filtered, and the allowed warehouse types.
		this.dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
				"MANUFACTURE_ORDER_VIEW");
		this.dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES",
				rcvWarehTypes);
	}

	protected void checkPrivileges() throws Exception {
		// A single holder is shared by all four checks, and its content is not read here.
		VariantHolder holder = new VariantHolder();
		// Sets the four flags that the base frame uses for view, add, modify and delete. Document
		// operations are checked separately in showRowStatus.
		this.canView = SysUserPaHelper.validate(null,
												"MANUFACTURE_ORDER_VIEW",
												Global.UNKNOWN_ID,
												holder);

		this.canInsert = SysUserPaHelper.validate(null,
												  "MANUFACTURE_ORDER_ADD",
												  Global.UNKNOWN_ID,
												  holder);

		this.canModify = SysUserPaHelper.validate(null,
												  "MANUFACTURE_ORDER_MODIFY",
												  Global.UNKNOWN_ID,
												  holder);

		this.canDelete = SysUserPaHelper.validate(null,
												  "MANUFACTURE_ORDER_DELETE",
												  Global.UNKNOWN_ID,
												  holder);
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With no rows and no new row pending, none of the document operations is enabled.
		if ( (this.masterDataSet.isEditingNewRow() == false) &&
			 this.masterDataSet.isEmpty()) {
			// Only the empty case is handled here. When a row exists, the actions keep the state
			// that showRowStatus gave them.
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.closeAction.setEnabled(false);
			this.reuseAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
			this.recalculateMrqAction.setEnabled(false);
		}
	}

	@Override
	protected void showDetailStatus() {
		super.showDetailStatus();
	}

	/**
	 * Only documents in progress PG, neither suspended nor cancelled, can be edited.
	 */
	protected boolean canModifyRow() {
		// For example, progress PG and not suspended returns true. Progress CN, or any suspended
		// or cancelled order, returns false.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString(
				"SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString(
				"CANCELLED"));

		if (progress.equals("PG") &&
			!suspended && !cancelled) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Deletion also allows progress CN, unlike modification.
	 */
	protected boolean canDeleteRow() {
		// For example, a confirmed order (CN) that is neither suspended nor cancelled can be
		// deleted but not modified.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString(
				"SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString(
				"CANCELLED"));

		if ( (progress.equals("PG") ||
			  progress.equals("CN")) &&
			!suspended && !cancelled) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Refreshes the required-field colors, the editable combos and the state of each document
	 * operation for the current row or selection.
	 */
	protected void showRowStatus() {
		// Reloads the type flags from the row's MFO_TYPE, so the required labels here and the
		// checks in validateMaster follow the row being shown.
		this.mfoTypeControl.loadType(this.masterDataSet.getString("MFO_TYPE"),
				this.mfoTypeDataSet);

		// Required fields get the activeCaption color, like the type label, which is always
		// required. Null restores the default color.
		this.rcvWarehNumLabel.setForeground(this.mfoTypeControl.rcvWarehRequired ?
										  SystemColor.activeCaption : null);
		this.wsNumLabel.setForeground(this.mfoTypeControl.wsRequired ?
										  SystemColor.activeCaption : null);
		this.dmdUnitNumLabel.setForeground(this.mfoTypeControl.dmdUnitRequired ?
											SystemColor.activeCaption : null);
		this.dmdWarehNumLabel.setForeground(this.mfoTypeControl.dmdWarehRequired ?
											SystemColor.activeCaption : null);

		// A combo can be changed only while the row can be updated and the order type allows that
		// flag to differ from its default.
		this.mfEnabledCombo.setEnabled(this.masterDataSet.isEnableUpdate() &&
									   this.mfoTypeControl.mfEnabledAlt);
		this.multiImplCombo.setEnabled(this.masterDataSet.isEnableUpdate() &&
									   this.mfoTypeControl.multiImplAlt);

		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString(
				"SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString(
				"CANCELLED"));
		boolean multiImpl = BoolStr.getBoolean(this.masterDataSet.getString(
				"MULTI_IMPL"));
		boolean effective = BoolStr.getBoolean(this.masterDataSet.getString(
				"EFFECTIVE"));

		this.suspendedLabel.setVisible(suspended);
		this.cancelledLabel.setVisible(cancelled);

		// All flags start false, so unsaved changes leave every operation disabled.
		boolean canConfirm = false;
		boolean canRedo = false;
		boolean canCheck = false;
		boolean canUncheck = false;
		boolean canClose = false;
		boolean canReuse = false;
		boolean canSuspend = false;
		boolean canResume = false;
		boolean canAbolish = false;
		boolean canRecalculateMrq = false;
		VariantHolder validateHolder = new VariantHolder();
		// The same UNKNOWN_ID unit is passed to every privilege check below, both for a single row
		// and for each selected row.
		BigDecimal forceUnitId = Global.UNKNOWN_ID;

		// Operations stay disabled while the row has unsaved changes.
		if (!this.isModified()) {
			// For a multi-row selection, an operation is enabled only when every selected row
			// allows it. Dataset events are muted while the loop moves the cursor, and the finally
			// block returns to the active row.
			if (this.listTable.getSelectedRowCount() > 1) {
				boolean orgValue = this.masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				int activeRow = this.masterDataSet.getRow();
				try {
					int[] selectedRows = this.listTable.getSelectedRows();
					canConfirm = true;
					canRedo = true;
					canCheck = true;
					canUncheck = true;
					canClose = true;
					canReuse = true;
					canSuspend = true;
					canResume = true;
					canAbolish = true;
					canRecalculateMrq = true;
					for (int row : selectedRows) {
						this.masterDataSet.goToRow(row);
						progress = this.masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(this.masterDataSet.getString(
								"SUSPENDED"));
						cancelled = BoolStr.getBoolean(this.masterDataSet.getString(
								"CANCELLED"));
						multiImpl = BoolStr.getBoolean(this.masterDataSet.getString(
								"MULTI_IMPL"));
						effective = BoolStr.getBoolean(this.masterDataSet.getString(
								"EFFECTIVE"));
						// Chained with && so that once a flag is false, the privilege call is
						// skipped for later rows. For example, with one PG and one CN order
						// selected, confirm and check both end up disabled, because each row fails
						// one of them.
						canConfirm = canConfirm &&
								progress.equals("PG") &&
								!suspended && !cancelled &&
								SysUserPaHelper.validate(null,
								"MANUFACTURE_ORDER_CONFIRM",
								forceUnitId, validateHolder);
						canRedo = canRedo &&
								progress.equals("CN") &&
								!suspended && !cancelled &&
								SysUserPaHelper.validate(null,
								"MANUFACTURE_ORDER_REDO",
								forceUnitId,
								validateHolder);
						canCheck = canCheck &&
								progress.equals("CN") &&
								!suspended && !cancelled &&
								SysUserPaHelper.validate(null,
								"MANUFACTURE_ORDER_CHECK",
								forceUnitId,
								validateHolder);
						canUncheck = canUncheck &&
								progress.equals("CK") &&
								!suspended && !cancelled &&
								SysUserPaHelper.validate(null,
								"MANUFACTURE_ORDER_UNCHECK",
								forceUnitId,
								validateHolder);
						canClose = canClose && multiImpl &&
								progress.equals("CK") &&
								!cancelled && !suspended &&
								SysUserPaHelper.validate(null,
								"MANUFACTURE_ORDER_CLOSE",
								forceUnitId,
								validateHolder);
						canReuse = canReuse &&
								progress.equals("CL") &&
								!cancelled && !suspended &&
								SysUserPaHelper.validate(null,
								"MANUFACTURE_ORDER_REUSE",
								forceUnitId,
								validateHolder);
						// Suspend is allowed in any progress except CL.
						canSuspend = canSuspend && !suspended && !cancelled &&
								!progress.equals("CL") &&
								SysUserPaHelper.validate(null,
								"MANUFACTURE_ORDER_SUSPEND",
								forceUnitId,
								validateHolder);
						canResume = canResume && suspended && !cancelled &&
								SysUserPaHelper.validate(null,
								"MANUFACTURE_ORDER_RESUME",
								forceUnitId,
								validateHolder);
						canAbolish = canAbolish && !suspended && !cancelled &&
								(progress.equals("PG") ||
								 progress.equals("CN") ||
								 progress.equals("CK")) &&
								SysUserPaHelper.validate(null,
								"MANUFACTURE_ORDER_ABOLISH",
								forceUnitId,
								validateHolder);
						// Recalculation also needs both material requisition privileges, and it
						// ignores the cancelled flag.
						canRecalculateMrq = canRecalculateMrq && effective &&
								!suspended &&
								SysUserPaHelper.validate(null,
								"MATERIAL_REQUISITION_ADD", forceUnitId, validateHolder) &&
								SysUserPaHelper.validate(null,
								"MATERIAL_REQUISITION_MODIFY", forceUnitId, validateHolder);
					}
				} finally {
					this.masterDataSet.goToRow(activeRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = orgValue;
				}
			} else {
				// The progress flow enabled here: PG can be confirmed; CN can be redone or
				// checked; CK can be unchecked, or closed when MULTI_IMPL is set; CL can be
				// reused. Suspend, resume and abolish apply across several progress values.
				canConfirm = progress.equals("PG") &&
						!suspended && !cancelled &&
						SysUserPaHelper.validate(null,
						"MANUFACTURE_ORDER_CONFIRM",
						forceUnitId, validateHolder);
				canRedo = progress.equals("CN") &&
						!suspended && !cancelled &&
						SysUserPaHelper.validate(null,
						"MANUFACTURE_ORDER_REDO",
						forceUnitId,
						validateHolder);
				canCheck = progress.equals("CN") &&
						!suspended && !cancelled &&
						SysUserPaHelper.validate(null,
						"MANUFACTURE_ORDER_CHECK",
						forceUnitId,
						validateHolder);
				canUncheck = progress.equals("CK") &&
						!suspended && !cancelled &&
						SysUserPaHelper.validate(null,
						"MANUFACTURE_ORDER_UNCHECK",
						forceUnitId,
						validateHolder);
				canClose = multiImpl && progress.equals("CK") &&
						!cancelled && !suspended &&
						SysUserPaHelper.validate(null,
						"MANUFACTURE_ORDER_CLOSE",
						forceUnitId,
						validateHolder);
				canReuse = progress.equals("CL") &&
						!cancelled && !suspended &&
						SysUserPaHelper.validate(null,
						"MANUFACTURE_ORDER_REUSE",
						forceUnitId,
						validateHolder);
				canSuspend = !suspended && !cancelled &&
						!progress.equals("CL") &&
						SysUserPaHelper.validate(null,
						"MANUFACTURE_ORDER_SUSPEND",
						forceUnitId,
						validateHolder);
				canResume = suspended && !cancelled &&
						SysUserPaHelper.validate(null,
						"MANUFACTURE_ORDER_RESUME",
						forceUnitId,
						validateHolder);
				canAbolish = !suspended && !cancelled &&
						(progress.equals("PG") ||
						 progress.equals("CN") ||
						 progress.equals("CK")) &&
						SysUserPaHelper.validate(null,
						"MANUFACTURE_ORDER_ABOLISH",
						forceUnitId,
						validateHolder);
				canRecalculateMrq = effective && !suspended &&
						SysUserPaHelper.validate(null,
						"MATERIAL_REQUISITION_ADD", forceUnitId, validateHolder) &&
						SysUserPaHelper.validate(null,
						"MATERIAL_REQUISITION_MODIFY", forceUnitId, validateHolder);
			}
		}

		// Each action is first set to the opposite state and then to the real one, so a property
		// change event fires every time and listeners repaint even when the state did not change.
		this.confirmAction.setEnabled(!canConfirm);
		this.confirmAction.setEnabled(canConfirm);
		this.redoAction.setEnabled(!canRedo);
		this.redoAction.setEnabled(canRedo);
		this.checkAction.setEnabled(!canCheck);
		this.checkAction.setEnabled(canCheck);
		this.uncheckAction.setEnabled(!canUncheck);
		this.uncheckAction.setEnabled(canUncheck);
		this.closeAction.setEnabled(!canClose);
		this.closeAction.setEnabled(canClose);
		this.reuseAction.setEnabled(!canReuse);
		this.reuseAction.setEnabled(canReuse);
		this.suspendAction.setEnabled(!canSuspend);
		this.suspendAction.setEnabled(canSuspend);
		this.resumeAction.setEnabled(!canResume);
		this.resumeAction.setEnabled(canResume);
		this.abolishAction.setEnabled(!canAbolish);
		this.abolishAction.setEnabled(canAbolish);
		this.recalculateMrqAction.setEnabled(!canRecalculateMrq);
		this.recalculateMrqAction.setEnabled(canRecalculateMrq);
	}

	/**
	 * Applies only to the default filter. Each bound is set only when the filter dataset has that
	 * column; otherwise hasColumn returns null and the bound is skipped.
	 */
	protected void initializeFilter(DataSet filter) {
		// Zero or negative disables the default date range; -1 remains when the system parameter
		// is missing or not a number.
		if (this.defaultDocDays > 0) {
			Calendar calendar = Calendar.getInstance();

			String toDate = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(toDate) != null) {
				// The upper bound is the current moment of today, taken before the calendar is
				// moved back for the lower bound.
				filter.setDate(toDate, new Date(calendar.getTimeInMillis()));
			}

			String fromDate = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(fromDate) != null) {
				// The range covers defaultDocDays days including today. For example, with 7 days
				// and today as the 10th, the range runs from the 4th to the 10th.
				calendar.add(Calendar.DAY_OF_MONTH, -(defaultDocDays - 1));
				filter.setDate(fromDate, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Adds one line per chosen product with quantity 1. An empty new row is dropped first so it
	 * does not fail validation.
	 */
	protected void detailBatch() {
		// Cancelling the dialog returns null, and the detail rows are then left untouched.
		RecordSet prodRecords = ProductSelectDialog.select(this, null, true, false);
		if (prodRecords != null) {
			if (this.detailDataSet.isEditingNewRow() &&
					this.detailDataSet.isNull("PROD_ID")) {
				this.detailDataSet.cancel();
			}
			else {
				this.detailDataSet.post();
			}
			for (int i = 0; i < prodRecords.recordCount(); i++) {
				// Set before PROD_CODE, so the code change listener uses this record without a
				// server lookup.
				this.prodRecord = prodRecords.getRecord(i);
				this.detailDataSet.insertRow(false);
				this.detailDataSet.setString("PROD_CODE", this.prodRecord.getField("PROD_CODE").getString());
				// Only the spread view needs the price set here. In the flat grid, the PROD_CODE
				// listener has already loaded it.
				if (this.detailTable.getDataSet() == this.specTdDataSet) {
					try {
						this.loadUnitPrice(this.detailDataSet);
					}
					catch (Exception ex) {
						throw new DataSetException(ex.getMessage());
					}
				}
				// Quantity is written after PROD_CODE so that QTY_DIGIT is present for rounding. A
				// failure while posting any line ends the loop with an exception, and the lines
				// added before it remain.
				this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				this.detailDataSet.post();
			}
		}
	}

	protected void prepareReport() {
    VariantHolder textHolder = new VariantHolder();
    // Registers the print of this order with the server before the report is built. A refusal
    // throws a RuntimeException carrying the server's message.
    if (!DocPrintHelper.register("MFO", this.masterDataSet.
                                getBigDecimal("UNIT_ID"),
                                this.masterDataSet.getString("MFO_NUM"),
                                textHolder)) {
      throw new RuntimeException( (String) textHolder.value);
    }
	}

	/**
	 * A missing or non-numeric detailIndex property makes parseInt throw NumberFormatException.
	 */
	protected Object buildReportDataSource(String reportName) {
    // The report property detailIndex is 1-based, so 1 selects the first detail dataset.
    return this.detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
    		"MFO", reportName, "detailIndex")) - 1);
	}

  /**
   * Needs mfoTypeControl to reflect this row's type; showRowStatus and the MFO_TYPE listener keep
   * it loaded. Each failed check throws ColumnRequiredException with the column and the component
   * bound to it.
   */
  protected void validateMaster(ReadWriteRow row,
                                        ReadRow oldRow) throws Exception {
		// MFO_TYPE is always required. The warehouse, workshop and demand fields are required only
		// as the current order type demands.
		if (row.getString("MFO_TYPE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("MFO_TYPE"),
											  this.mfoTypeCombo);
		}

		if (this.mfoTypeControl.rcvWarehRequired &&
		row.getString("RCV_WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"),
											  this.rcvWarehNumField);
		}

		if (this.mfoTypeControl.wsRequired &&
		row.getString("WS_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("WS_NUM"),
											  this.wsNumField);
		}

		if (this.mfoTypeControl.dmdUnitRequired &&
		row.getString("DMD_UNIT_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DMD_UNIT_NUM"),
											  this.dmdUnitNumField);
		}

		if (this.mfoTypeControl.dmdWarehRequired &&
		row.getString("DMD_WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DMD_WAREH_NUM"),
											  this.dmdWarehNumField);
		}

		// These two flags are always required. The type change listener fills them from the type's
		// defaults, so they are empty only when no type has been chosen.
		if (row.getString("MF_ENABLED").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("MF_ENABLED"),
											  this.mfEnabledCombo);
		}

		if (row.getString("MULTI_IMPL").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("MULTI_IMPL"),
											  this.multiImplCombo);
		}
	}

  /**
   * Before each required-field error, the detail tab is selected, so the grid named in the
   * exception is on screen.
   */
  protected void validateDetail(DataSet detail, ReadWriteRow row,
                                        ReadRow oldRow) throws Exception {
		if (row.getString("PROD_CODE").length() == 0) {
			if (this.detailPane.getSelectedComponent() != this.detailPanel) {
				this.detailPane.setSelectedComponent(this.detailPanel);
			}
			throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
											  this.detailTable);
		}
		if (row.isNull("UNIT_PRICE")) {
			if (this.detailPane.getSelectedComponent() != this.detailPanel) {
				this.detailPane.setSelectedComponent(this.detailPanel);
			}
			throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
											  this.detailTable);
		}
		if (row.isNull("QTY")) {
			if (this.detailPane.getSelectedComponent() != this.detailPanel) {
				this.detailPane.setSelectedComponent(this.detailPanel);
			}
			throw new ColumnRequiredException(row.getColumn("QTY"),
											  this.detailTable);
		}

		if (row.isNull("LINE_NUM") ||
				detail.isEditingNewRow()) {
			// Each new or unnumbered line takes the current maximum LINE_NUM plus one. For
			// example, with lines 1, 2 and 5 present, the next line gets 6; gaps left by deleted
			// lines are never refilled.
			row.setBigDecimal("LINE_NUM", detail.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
		}

		// Price rules beyond presence are left to DocChecker, which runs only after the line
		// number has been assigned.
		DocChecker.validatePrice(row, null);
	}

	@Override
	protected void afterNavigate() {
		super.afterNavigate();
		if (this.pssInfoPanel.isVisible() ||
				this.productInputPanel.isVisible()) {
			this.syncUnitScope();
		}
	}

	/**
	 * Called from the UNIT_PRICE and QTY change listeners, so VAL is recomputed whenever either
	 * one changes. The column is used only to reach its dataset. For example, a price of 2.50 and
	 * a quantity of 4 give 10.00.
	 */
	private void updateLineValue(Column column) {
		DataSet cellRow = column.getDataSet();
		// A line with no price or no quantity gets a null value rather than zero, so the VAL_SUM
		// aggregate skips it.
		if (cellRow.isNull("UNIT_PRICE") || cellRow.isNull("QTY")) {
			cellRow.setAssignedNull("VAL");
		} else {
			// VAL is UNIT_PRICE times QTY, computed in decimal, so the result carries no binary
			// rounding. For example 0.1 times 3 gives 0.3.
			cellRow.setBigDecimal("VAL",
					cellRow.getBigDecimal("UNIT_PRICE").multiply(
					cellRow.getBigDecimal("QTY")));
		}
	}

  /**
   * Runs one document operation on the server in the worker, for the current row or each selected
   * row. The action class is mapped to a ManufactureOrder method of the same name.
   */
  private void runOperation(final Action operation) {
    // The selection and the active row are captured before the worker starts. The same arrays are
    // then read by the worker and by the hook.
    final int[] selectedRows = this.listTable.getSelectedRows();
    final long internalRow = this.masterDataSet.getInternalRow();
    // Internal row ids are collected because list positions can shift after loadEntity reloads
    // each document.
    final long[] internalRows = selectedRows.length > 1 ?
        new long[selectedRows.length] : null;

    // The value returned by work reaches the hook below: the document record sets for one order,
    // or an array of them in selection order.
    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // Maps each action class to the ManufactureOrder method of the same name.
        // RecalculateMrqAction never reaches this code, because its own actionPerformed starts its
        // own worker.
        String operationMethod = "";
        if (operation instanceof ConfirmAction) {
          operationMethod = "confirm";
        }
        else if (operation instanceof RedoAction) {
          operationMethod = "redo";
        }
        else if (operation instanceof CheckAction) {
          operationMethod = "check";
        }
        else if (operation instanceof UncheckAction) {
          operationMethod = "uncheck";
        }
        else if (operation instanceof SuspendAction) {
          operationMethod = "suspend";
        }
        else if (operation instanceof ResumeAction) {
          operationMethod = "resume";
        }
        else if (operation instanceof AbolishAction) {
          operationMethod = "abolish";
        }
        else if (operation instanceof CloseAction) {
          operationMethod = "close";
        }
        else if (operation instanceof ReuseAction) {
          operationMethod = "reuse";
        }
        // Each method takes the order key, a holder for the returned documents and an error
        // holder, and returns a Boolean that reports success.
        Method action = ManufactureOrder.class.getMethod(operationMethod,
          new Class[] {Object.class, VariantHolder.class, VariantHolder.class});
        ManufactureOrder manufactureOrder = new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).newStub(ManufactureOrder.class);

        VariantHolder errorHolder = new VariantHolder();
        VariantHolder docsHolder = new VariantHolder();
        if (internalRows != null) {
          boolean orgValue = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] results = new Object[internalRows.length];
          try {
            for (int i = 0; i < internalRows.length; i++) {
              masterDataSet.goToRow(selectedRows[i]);
              internalRows[i] = masterDataSet.getInternalRow();
              // A fresh holder array is passed for each order. Its value after the call is
              // returned as that order's result.
              docsHolder.value = new TransientRecordSet[] {new TransientRecordSet(), null, null};
              // One failing document stops the batch with its error message. Documents already
              // handled are not rolled back here.
              if (!(Boolean) action.invoke(manufactureOrder,
                                           new Object[] {buildKey(), docsHolder, errorHolder})) {
                throw new RemoteException( (String) errorHolder.value);
              }
              results[i] = docsHolder.value;
            }
            return results;
          } finally {
            // The cursor is restored by internal row id, so it returns to the row that was active
            // before the run even when the loop has moved it.
            masterDataSet.goToInternalRow(internalRow);
            masterLoading = orgValue;
            masterDataSet.enableDataSetEvents(true);
          }
        }
        else {
          docsHolder.value = new TransientRecordSet[] {new TransientRecordSet(), null, null};
          if (!(Boolean) action.invoke(manufactureOrder,
                                       new Object[] {buildKey(), docsHolder, errorHolder})) {
            throw new RemoteException( (String) errorHolder.value);
          }
          return docsHolder.value;
        }
      }
    });
    // The hook reloads each order from the returned record sets, so progress and totals show the
    // server's new state.
    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object value) {
        // The hook is removed before use, so a later worker run does not call it again.
        worker.setHook(null);
        if (internalRows != null) {
          boolean orgValue = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; i++) {
              masterDataSet.goToInternalRow(internalRows[i]);
              // The results and internalRows were both filled in selection order, so index i pairs
              // each reloaded document with its own row.
              loadEntity( (RecordSet[]) ( (Object[]) value)[i]);
            }
          }
          finally {
            masterDataSet.goToInternalRow(internalRow);
            masterLoading = orgValue;
            masterDataSet.enableDataSetEvents(true);
          }
        }
        else {
          loadEntity( (RecordSet[]) value);
        }
        // Refreshes the status after the reload, so the actions follow the new progress values.
        showStatus();
      }
    });
    this.worker.start();
  }

	/**
	 * Builds the master columns, then the detail columns, then the layout and menus. The lookup
	 * datasets are created first because the pick lists refer to them.
	 */
	private void buildComponents() throws Exception {
		this.mfoTypeDataSet = new StorageDataSet();
		this.codeDataSet = new StorageDataSet();
		this.progressDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		Column col1 = new Column();
		Column col2 = new Column();
		Column col3 = new Column();
		Column col4 = new Column();
		Column col5 = new Column();
		Column col6 = new Column();
		Column col7 = new Column();
		Column col8 = new Column();
		Column col9 = new Column();
		Column col10 = new Column();
		Column col11 = new Column();
		Column col12 = new Column();
		Column col13 = new Column();
		Column col14 = new Column();
		Column col15 = new Column();
		Column col16 = new Column();
		Column col17 = new Column();
		Column col18 = new Column();
		Column col19 = new Column();
		Column col20 = new Column();
		Column col21 = new Column();
		Column col22 = new Column();
		Column col23 = new Column();
		Column col24 = new Column();
		Column col25 = new Column();
		Column col26 = new Column();
		Column col27 = new Column();
		Column col28 = new Column();
		Column col29 = new Column();
		Column col30 = new Column();
		Column col31 = new Column();
		Column col32 = new Column();
		Column col33 = new Column();
		Column col34 = new Column();
		Column col35 = new Column();
		Column col36 = new Column();
		Column col37 = new Column();
		Column col38 = new Column();
		Column col39 = new Column();
		Column col40 = new Column();
		Column col41 = new Column();
		Column col42 = new Column();
		Column col43 = new Column();
		Column col44 = new Column();
		Column col45 = new Column();
		Column col46 = new Column();
		Column col47 = new Column();
		Column col48 = new Column();
		Column col49 = new Column();
		Column col50 = new Column();
		Column col51 = new Column();
		Column col52 = new Column();
		// Hidden ID columns pair with a visible number or description column. Users edit the
		// visible one, and listeners or pick lists fill the ID.
		col1.setModel("MFO.UNIT_ID");
		col1.setVisible(0);
		col2.setModel("SYS_UNIT.UNIT_CODE");
		col2.setVisible(0);
		col3.setModel("SYS_UNIT.UNIT_NAME");
		col3.setVisible(0);
		col4.setModel("MFO.MFO_NUM");
		col4.setCharacterCase(CharacterCase.upperCase);
		col5.setModel("MFO.DOC_DATE");
		col6.setModel("MFO.MFO_TYPE");
		// The type code column is hidden. Users choose a type through MFO_TYPE_DESC, whose pick
		// list writes MFO_TYPE back into the row and so runs this listener.
		col6.addColumnChangeListener(new MasterDataSetMfoTypeColumnChangeListener());
		col6.setVisible(0);
		col7.setModel("MFO_TYPE.MFO_TYPE_DESC");
		col7.setPickList(new PickListDescriptor(this.mfoTypeDataSet, new String[] {
				"MFO_TYPE"}, new String[] {
						  "DESCRIPTION"},
												new String[] {
												"MFO_TYPE"}, "DESCRIPTION",
												true));
		col8.setModel("MFO.RCV_WAREH_ID");
		col8.setVisible(0);
		col9.setModel("RCV_WAREH.RCV_WAREH_NUM");
		// The custom edit listener opens a dialog, and the change listener resolves the number
		// into ID and name. The workshop, demand unit and demand warehouse columns use the same
		// pair.
		col9.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
		col9.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
		col10.setModel("RCV_WAREH.RCV_WAREH_NAME");
		col11.setModel("MFO.WS_ID");
		col11.setVisible(0);
		col12.setModel("WORKSHOP.WS_NUM");
		col12.addColumnCustomEditListener(new MasterDataSetWsNumColumnCustomEditListener());
		col12.addColumnChangeListener(new MasterDataSetWsNumColumnChangeListener());
		col13.setModel("WORKSHOP.WS_NAME");
		col14.setModel("MFO.DMD_UNIT_ID");
		col14.setVisible(0);
		col15.setModel("DMD_UNIT.DMD_UNIT_NUM");
		col15.addColumnCustomEditListener(new MasterDataSetDmdUnitNumColumnCustomEditListener());
		col15.addColumnChangeListener(new MasterDataSetDmdUnitNumColumnChangeListener());
		col16.setModel("DMD_UNIT.DMD_UNIT_NAME");
		col17.setModel("MFO.DMD_WAREH_ID");
		col17.setVisible(0);
		col18.setModel("DMD_WAREH.DMD_WAREH_NUM");
		col18.addColumnCustomEditListener(new MasterDataSetDmdWarehNumColumnCustomEditListener());
		col18.addColumnChangeListener(new MasterDataSetDmdWarehNumColumnChangeListener());
		col19.setModel("DMD_WAREH.DMD_WAREH_NAME");
		col20.setModel("MFO.EX_MFO_NUM");
		col21.setModel("MFO.MF_ENABLED");
		col21.addColumnChangeListener(new MasterDataSetMfEnabledColumnChangeListener());
		col21.setVisible(0);
		col22.setModel("SYS_CODE_DESC.MF_ENABLED_DESC");
		// Every yes/no description column reads from codeDataSet, which prepared loads with the
		// BOOLEAN codes, and writes the code back to its own hidden flag column.
		col22.setPickList(new PickListDescriptor(this.codeDataSet, new String[] {
				"CODE"}, new String[] {
						  "DESCRIPTION"},
												 new String[] {
												 "MF_ENABLED"}, "DESCRIPTION",
												 true));
		col23.setModel("MFO.REQD_DATE");
		col24.setModel("MFO.MULTI_IMPL");
		col24.setVisible(0);
		col25.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");
		col25.setPickList(new PickListDescriptor(this.codeDataSet, new String[] {
				"CODE"}, new String[] {
						  "DESCRIPTION"},
												 new String[] {
												 "MULTI_IMPL"}, "DESCRIPTION",
												 true));
		col26.setModel("MFO.TASKS_IN_RCV");
		col27.setModel("MFO.TTL_QTY");
		col28.setModel("MFO.TTL_VAL");
		col29.setModel("MFO.TTL_FIN_QTY");
		col30.setModel("MFO.TTL_FIN_VAL");
    col31.setModel("MFO.TTL_RCV_QTY");
    col32.setModel("MFO.TTL_RCV_VAL");
    col33.setModel("MFO.TTL_RWK_QTY");
    col34.setModel("MFO.TTL_RWK_VAL");
		col35.setModel("MFO.OPR_ID");
		col35.setVisible(0);
		col36.setModel("OPR.OPR_NUM");
		col37.setModel("OPR.OPR_NAME");
		col38.setModel("MFO.OP_TIME");
		col39.setModel("MFO.CHKR_ID");
		col39.setVisible(0);
		col40.setModel("CHKR.CHKR_NUM");
		col41.setModel("CHKR.CHKR_NAME");
		col42.setModel("MFO.CHK_TIME");
		col43.setModel("MFO.EFFECTIVE");
		col43.setVisible(0);
		col44.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		col44.setPickList( new PickListDescriptor(this.codeDataSet, new String[] {
				"CODE"}, new String[] {
						  "DESCRIPTION"},
												  new String[] {
												  "EFFECTIVE"}, "DESCRIPTION",
												  true));
		col45.setModel("MFO.PROGRESS");
		col45.setVisible(0);
		col46.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		// Progress descriptions use their own code set, loaded from MFO_PROG in prepared.
		col46.setPickList(new PickListDescriptor(this.progressDataSet, new String[] {
				"CODE"}, new String[] {
						  "DESCRIPTION"},
												 new String[] {
												 "PROGRESS"}, "DESCRIPTION",
												 true));
		col47.setModel("MFO.SUSPENDED");
		col47.setVisible(0);
		col48.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		col48.setPickList(new PickListDescriptor(this.codeDataSet, new String[] {
				"CODE"}, new String[] {
						  "DESCRIPTION"},
												 new String[] {
												 "SUSPENDED"}, "DESCRIPTION",
												 true));
		col49.setModel("MFO.CANCELLED");
		col49.setVisible(0);
		col50.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		col50.setPickList(new PickListDescriptor(this.codeDataSet, new String[] {
				"CODE"}, new String[] {
						  "DESCRIPTION"},
												 new String[] {
												 "CANCELLED"}, "DESCRIPTION",
												 true));
		col51.setModel("MFO.REMARKS");
		col52.setModel("MFO.TTL_QTY");
		col52.setColumnName("TTL_QTY_SUM");
		// Sums TTL_QTY over all master rows for the footer label. It is a separate column named
		// TTL_QTY_SUM, so it does not replace the order's own TTL_QTY.
		col52.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		col52.setCalcType(2);
		Column col53 = new Column();
		col53.setModel("MFO.TTL_VAL");
		col53.setColumnName("TTL_VAL_SUM");
		col53.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
		col53.setCalcType(2);
		this.masterDataSet.setColumns(new Column[] {col1, col2, col3, col4,
				col5, col23, col24, col25, col26, col6, col7, col8, col9, col10,
				col11, col12, col13, col14, col15, col16, col17,
				col18, col19, col20, col21, col22, col27, col28,
        col29, col30, col31, col32, col33, col34, col35, col36, col37,
				col38, col39, col40, col41, col42, col43, col44,
				col45, col46, col47, col48, col49, col50, col51,
				col52, col53});
		this.masterDataSet.open();

		this.colorDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();

		Column col54 = new Column();
		col54.setModel("MFO_DTL.PROD_ID");
		col54.setVisible(0);
		col54.setPrecision(8);
		Column col55 = new Column();
		col55.setModel("PRODUCT.PROD_CODE");
		// PROD_CODE is the editable key of a flat line. Its change listener fills the product,
		// class, color, spec, edition and, in the flat grid, the price.
		col55.setCustomEditable(true);
		col55.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		col55.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		Column col56 = new Column();
		col56.setModel("PROD_CLS.PROD_CLS_ID");
		col56.setVisible(0);
		Column col57 = new Column();
		col57.setModel("PROD_CLS.PROD_CLS_CODE");
		// The class code is hidden in the flat grid but serves as a key of the spread view. Its
		// listener resolves the class and loads a price.
		col57.setCustomEditable(true);
		col57.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		col57.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		col57.setVisible(0);
		Column col58 = new Column();
		col58.setModel("PROD_CLS.PROD_NAME");
		col58.setEditable(false);
		Column col59 = new Column();
		col59.setModel("SPEC_GRP.SPEC_GRP_ID");
		col59.setVisible(0);
		Column col60 = new Column();
		col60.setModel("PROD_CLS.QTY_DIGIT");
		col60.setVisible(0);
		Column col61 = new Column();
		col61.setModel("PRODUCT.COLOR_ID");
		// Runs when a color is set on a line. Its listener completes the class and edition from
		// the color record.
		col61.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		col61.setVisible(0);
		Column col62 = new Column();
		col62.setModel("COLOR.COLOR_CODE");
		col62.setCustomEditable(true);
		col62.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		// The color code and color name both look up COLOR_ID in colorDataSet, so a COLOR_ID
		// change updates both columns.
		col62.setPickList(new PickListDescriptor(this.colorDataSet, new String[] {
				"COLOR_ID"}, new String[] {
						  "COLOR_CODE"},
												 new String[] {
												 "COLOR_ID"}, "COLOR_CODE",
												 true));
		col62.setVisible(0);
		Column col63 = new Column();
		col63.setModel("COLOR.COLOR_NAME");
		col63.setEditable(false);
		col63.setPickList(new PickListDescriptor(this.colorDataSet, new String[] {
				"COLOR_ID"}, new String[] {
						  "COLOR_NAME"},
												 new String[] {
												 "COLOR_ID"}, "COLOR_NAME",
												 true));
		Column col64 = new Column();
		col64.setModel("PRODUCT.SPEC_ID");
		col64.setVisible(0);
		Column col65 = new Column();
		col65.setModel("SPEC.SPEC_CODE");
		col65.setPickList(new PickListDescriptor(this.specDataSet, new String[] {
				"SPEC_ID"}, new String[] {
						  "SPEC_CODE"},
												new String[] {
												"SPEC_ID"}, "SPEC_CODE", true));
		col65.setVisible(0);
		Column col66 = new Column();
		col66.setModel("SPEC.SPEC_NUM");
		col66.setPickList(new PickListDescriptor(this.specDataSet, new String[] {
				"SPEC_ID"}, new String[] {
						  "SPEC_NUM"},
												new String[] {
												"SPEC_ID"}, "SPEC_NUM", true));
		col66.setVisible(0);
		Column col67 = new Column();
		col67.setModel("SPEC.SPEC_NAME");
		col67.setEditable(false);
		col67.setPickList(new PickListDescriptor(this.specDataSet, new String[] {
				"SPEC_ID"}, new String[] {
						  "SPEC_NAME"},
												new String[] {
												"SPEC_ID"}, "SPEC_NAME", true));
		Column col68 = new Column();
		col68.setModel("PRODUCT.EDITION");
		col68.setCustomEditable(true);
		col68.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		col68.setVisible(0);
		Column col69 = new Column();
		col69.setModel("SYS_CODE_DESC.EDITION_DESC");
		col69.setEditable(false);
		col69.setPickList(new PickListDescriptor(this.editionDataSet, new String[] {
				"CODE"}, new String[] {
						  "DESCRIPTION"},
												 new String[] {
												 "EDITION"}, "DESCRIPTION",
												 true));
		Column col70 = new Column();
		col70.setModel("MFO_DTL.LINE_NUM");
		col70.setVisible(0);
		Column col71 = new Column();
		col71.setModel("MFO_DTL.ROW_NUM");
		col71.setVisible(0);
		Column col72 = new Column();
		col72.setModel("MFO_DTL.UNIT_PRICE");
		// These two listeners keep VAL equal to UNIT_PRICE times QTY through updateLineValue.
		col72.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
		Column col73 = new Column();
		col73.setModel("MFO_DTL.QTY");
		col73.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		Column col74 = new Column();
		col74.setModel("MFO_DTL.VAL");
		// VAL is not editable because it is always derived from price and quantity.
		col74.setEditable(false);
		Column col75 = new Column();
		col75.setModel("MFO_DTL.FIN_QTY");
		col75.setEditable(false);
		Column col76 = new Column();
		col76.setModel("MFO_DTL.FIN_VAL");
		col76.setEditable(false);
		Column col77 = new Column();
    col77.setModel("MFO_DTL.RCV_QTY");
    col77.setEditable(false);
    Column col78 = new Column();
    col78.setModel("MFO_DTL.RCV_VAL");
    col78.setEditable(false);
    Column col79 = new Column();
    col79.setModel("MFO_DTL.RWK_QTY");
    col79.setEditable(false);
    Column col80 = new Column();
    col80.setModel("MFO_DTL.RWK_VAL");
    col80.setEditable(false);
		Column col81 = new Column();
		col81.setModel("MFO_DTL.REMARKS");
		Column col82 = new Column();
		col82.setVisible(0);
		// Hidden maximum of LINE_NUM over all detail rows. validateDetail adds one to it to number
		// new lines.
		col82.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		col82.setCalcType(2);
		col82.setWidth(6);
		col82.setScale(0);
		col82.setPrecision(6);
		col82.setDataType(Variant.BIGDECIMAL);
		col82.setColumnName("MAX_LINE_NUM");
		Column col83 = new Column();
		col83.setModel("MFO_DTL.QTY");
		// Detail totals shown in the summary panel by qtySumLabel and valSumLabel.
		col83.setColumnName("QTY_SUM");
		col83.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		col83.setCalcType(2);
		Column col84 = new Column();
		col84.setModel("MFO_DTL.VAL");
		col84.setColumnName("VAL_SUM");
		col84.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		col84.setCalcType(2);
		this.detailDataSet.setColumns(new Column[] {col54, col55, col56,
				col57, col58, col59, col60, col61, col62, col63, col64, col65,
				col66, col67, col68, col69, col70, col71, col72,
        col73, col74, col75, col76, col77, col78, col79, col80, col81,
				col82, col83, col84});
		this.detailDataSet.open();
		// Sends the product context to the info panel on each flat-grid move. The spread view has
		// its own listener.
		this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
		this.setTitle(DataModel.getDefault().getCaption("MFO"));
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.columnWidths = new int[] {
				5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		gridBagLayout1.rowHeights = new int[] {
				5, 0, 5};
		this.detailSummaryExtendedPanel.setLayout(gridBagLayout1);
		this.formFooterPanel.setLayout(new BorderLayout());
		this.formPane.setResizeWeight(0.0);
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.columnWidths = new int[] {
				5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		gridBagLayout2.rowHeights = new int[] {
				0, 5, 0, 5, 0, 5};
		this.masterPanel.setLayout(gridBagLayout2);
		// Pane sizes are given in row heights, so they scale with the table font.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() *
				12,
				this.listTable.getRowHeight() * 10));
		this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.
				getRowHeight() * 32,
				this.detailTable.getRowHeight() * 13));
		this.mfoNumLabel = new JLabel();
		this.mfoNumLabel.setText(DataModel.getDefault().getLabel("MFO.MFO_NUM"));
		this.masterPanel.add(this.mfoNumLabel,
							 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));

		this.mfoNumField = new JdbTextField();
		this.mfoNumField.setDataSet(masterDataSet);
		// Created read-only. prepared registers it in masterComponents with the
		// DOC_NUMBER_EDITABLE flag, which decides its editability from then on.
		this.mfoNumField.setEditable(false);
		this.mfoNumField.setColumnName("MFO_NUM");
		this.mfoNumField.setColumns(10);
		this.masterPanel.add(this.mfoNumField,
							 new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));

		this.docDateLabel = new JLabel();
		this.docDateLabel.setText(DataModel.getDefault().getLabel("MFO.DOC_DATE"));
		this.masterPanel.add(this.docDateLabel,
							 new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.docDateField = new JdbTextField();
		this.docDateField.setDataSet(masterDataSet);
		this.docDateField.setColumnName("DOC_DATE");
		this.docDateField.setEditable(false);
		this.docDateField.setColumns(10);
		this.masterPanel.add(this.docDateField,
							 new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));

		this.mfoTypeLabel = new JLabel();
		// The type label is always colored as required, matching the check in validateMaster.
		this.mfoTypeLabel.setForeground(SystemColor.activeCaption);
		this.mfoTypeLabel.setText(DataModel.getDefault().getLabel("MFO.MFO_TYPE"));
		this.masterPanel.add(this.mfoTypeLabel,
							 new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.mfoTypeCombo = new JdbComboBox();
		this.mfoTypeCombo.setDataSet(masterDataSet);
		this.mfoTypeCombo.setColumnName("MFO_TYPE_DESC");
		this.mfoTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		this.masterPanel.add(this.mfoTypeCombo,
							 new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		this.rcvWarehNumLabel = new JLabel();
		this.rcvWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"RCV_WAREH.RCV_WAREH_NUM"));
		this.masterPanel.add(this.rcvWarehNumLabel,
							 new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.rcvWarehPanel = new JPanel();
		this.rcvWarehPanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.rcvWarehPanel,
							 new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
		this.rcvWarehNumField = new JdbTextField();
		this.rcvWarehNumField.setColumns(8);
		this.rcvWarehNumField.setDataSet(masterDataSet);
		this.rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		this.rcvWarehPanel.add(this.rcvWarehNumField);
		this.findRcvWarehButton = new JdbButton();
		this.findRcvWarehButton.setDataSet(masterDataSet);
		this.findRcvWarehButton.setColumnName("RCV_WAREH_NUM");
		this.findRcvWarehButton.setMargin(new Insets(0, 0, 0, 0));
		this.findRcvWarehButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
				getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.rcvWarehPanel.add(this.findRcvWarehButton, BorderLayout.EAST);
		this.rcvWarehNameLabel = new JLabel();
		this.rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"RCV_WAREH.RCV_WAREH_NAME"));
		this.masterPanel.add(this.rcvWarehNameLabel,
							 new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.rcvWarehNameField = new JdbTextField();
		this.rcvWarehNameField.setDataSet(masterDataSet);
		this.rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
		this.rcvWarehNameField.setEditable(false);
		this.masterPanel.add(this.rcvWarehNameField,
							 new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));

		this.tasksInRcvLabel = new JLabel();
		this.tasksInRcvLabel.setText(DataModel.getDefault().getLabel("MFO.TASKS_IN_RCV"));
		this.masterPanel.add(this.tasksInRcvLabel,
							 new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.tasksInRcvField = new JdbTextField();
		this.tasksInRcvField.setDataSet(masterDataSet);
		this.tasksInRcvField.setColumnName("TASKS_IN_RCV");
		this.tasksInRcvField.setEditable(false);
		this.masterPanel.add(this.tasksInRcvField,
							 new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
		this.reqdDateLabel = new JLabel();
		this.reqdDateLabel.setText(DataModel.getDefault().getLabel("MFO.REQD_DATE"));
		this.masterPanel.add(this.reqdDateLabel,
							 new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.reqdDatePicker = new JdbDatePicker();
		this.reqdDatePicker.setDataSet(masterDataSet);
		this.reqdDatePicker.setColumnName("REQD_DATE");
		this.masterPanel.add(this.reqdDatePicker,
							 new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyDetailLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.ttlQtyDetailLabel,
											new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyDetailLabel.setText(DataModel.getDefault().getLabel("MFO.TTL_QTY"));
		this.qtySumLabel = new JdbLabel();
		this.qtySumLabel.setDataSet(detailDataSet);
		this.qtySumLabel.setColumnName("QTY_SUM");
		this.detailSummaryExtendedPanel.add(this.qtySumLabel,
											new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlValDetailLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.ttlValDetailLabel,
											new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlValDetailLabel.setText(DataModel.getDefault().getLabel("MFO.TTL_VAL"));
		this.valSumLabel = new JdbLabel();
		this.valSumLabel.setDataSet(detailDataSet);
		this.valSumLabel.setColumnName("VAL_SUM");
		this.detailSummaryExtendedPanel.add(this.valSumLabel,
											new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.detailToolBar.addSeparator();
		this.assistInfoCheck = new JCheckBox();
		this.assistInfoCheck.addItemListener(new
				DetailAssisInfoCheckItemListener());
		this.assistInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
		this.detailToolBar.add(this.assistInfoCheck);

		this.assistInputCheck = new JCheckBox();
		this.assistInputCheck.addItemListener(new
											  DetailAssisInputCheckItemListener());
		this.assistInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		this.detailToolBar.add(this.assistInputCheck);

		this.spreadCheck = new JCheckBox();
		// The spread checkbox uses an ActionListener, which Swing runs on a user click and on
		// doClick but not on setSelected. This lets the rollback in
		// DetailSpreadedCheckActionListener flip the box without running it again.
		this.spreadCheck.addActionListener(new DetailSpreadedCheckActionListener());
		this.spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		this.detailToolBar.add(this.spreadCheck);
		// Created detached. The spread checkbox attaches it to detailDataSet and detaches it
		// again.
		this.specTdDataSet = new TdDataSet();
		this.specTdDataSet.addNavigationListener(new
			DetailTdDataSetNavigationListener());
		this.specTdDataSet.addKeysValidateListener(new
												   DetailTdDataSetTdKeysValidateListener());
		this.basicInfoPanel = new JPanel();
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.rowHeights = new int[] {
				5, 0, 5, 0, 5, 0, 5, 0,
				5, 0, 5, 0, 5, 0, 5
		};
		gridBagLayout3.columnWidths = new int[] {
				5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		this.basicInfoPanel.setLayout(gridBagLayout3);
		// The basic info tab holds the workshop, demand unit and demand warehouse fields and the
		// read-only totals and times.
		this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);
		this.wsNumLabel = new JLabel();
		this.wsNumLabel.setText(DataModel.getDefault().getLabel("WORKSHOP.WS_NUM"));
		this.basicInfoPanel.add(this.wsNumLabel,
								new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));

		this.wsNumPanel = new JPanel();
		this.wsNumPanel.setLayout(new BorderLayout());
		this.basicInfoPanel.add(this.wsNumPanel,
								new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		this.wsNumField = new JdbTextField();
		this.wsNumField.setDataSet(masterDataSet);
		this.wsNumField.setColumnName("WS_NUM");
		this.wsNumPanel.add(this.wsNumField);

		this.findWsButton = new JdbButton();
		this.findWsButton.setDataSet(masterDataSet);
		this.findWsButton.setColumnName("WS_NUM");
		this.findWsButton.setMargin(new Insets(0, 0, 0, 0));
		this.findWsButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
												 getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.wsNumPanel.add(this.findWsButton, BorderLayout.EAST);
		this.wsNameLabel = new JLabel();
		this.wsNameLabel.setText(DataModel.getDefault().getLabel("WORKSHOP.WS_NAME"));
		this.basicInfoPanel.add(this.wsNameLabel,
								new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.wsNameField = new JdbTextField();
		this.wsNameField.setDataSet(masterDataSet);
		this.wsNameField.setColumnName("WS_NAME");
		this.wsNameField.setEditable(false);
		this.basicInfoPanel.add(this.wsNameField,
								new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		this.dmdUnitNumLabel = new JLabel();
		this.dmdUnitNumLabel.setText(DataModel.getDefault().getLabel("DMD_UNIT.DMD_UNIT_NUM"));
		this.basicInfoPanel.add(this.dmdUnitNumLabel,
								new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
		this.dmdUnitPanel = new JPanel();
		this.dmdUnitPanel.setLayout(new BorderLayout());
		this.basicInfoPanel.add(this.dmdUnitPanel,
								new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		this.dmdUnitNumField = new JdbTextField();
		this.dmdUnitNumField.setDataSet(masterDataSet);
		this.dmdUnitNumField.setColumnName("DMD_UNIT_NUM");
		this.dmdUnitPanel.add(this.dmdUnitNumField);

		this.findDmdUnitButton = new JdbButton();
		this.findDmdUnitButton.setDataSet(masterDataSet);
		this.findDmdUnitButton.setColumnName("DMD_UNIT_NUM");
		this.findDmdUnitButton.setMargin(new Insets(0, 0, 0, 0));
		this.findDmdUnitButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
													 getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.dmdUnitPanel.add(this.findDmdUnitButton, BorderLayout.EAST);
		this.dmdUnitNameLabel = new JLabel();
		this.dmdUnitNameLabel.setText(DataModel.getDefault().getLabel("DMD_UNIT.DMD_UNIT_NAME"));
		this.basicInfoPanel.add(this.dmdUnitNameLabel,
								new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.dmdUnitNameField = new JdbTextField();
		this.dmdUnitNameField.setDataSet(masterDataSet);
		this.dmdUnitNameField.setColumnName("DMD_UNIT_NAME");
		this.dmdUnitNameField.setEditable(false);
		this.basicInfoPanel.add(this.dmdUnitNameField,
								new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		this.dmdWarehNumLabel = new JLabel();
		this.dmdWarehNumLabel.setText(DataModel.getDefault().getLabel("DMD_WAREH.DMD_WAREH_NUM"));
		this.basicInfoPanel.add(this.dmdWarehNumLabel,
								new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));

		this.dmdWarehPanel = new JPanel();
		this.dmdWarehPanel.setLayout(new BorderLayout());
		this.basicInfoPanel.add(this.dmdWarehPanel,
								new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.CENTER,
		                            GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));

		this.dmdWarehNumField = new JdbTextField();
		this.dmdWarehNumField.setDataSet(masterDataSet);
		this.dmdWarehNumField.setColumnName("DMD_WAREH_NUM");
		this.dmdWarehPanel.add(this.dmdWarehNumField);

		this.findDmdWarehButton = new JdbButton();
		this.findDmdWarehButton.setDataSet(masterDataSet);
		this.findDmdWarehButton.setColumnName("DMD_WAREH_NUM");
		this.findDmdWarehButton.setMargin(new Insets(0, 0, 0, 0));
		this.findDmdWarehButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
													 getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.dmdWarehPanel.add(this.findDmdWarehButton, BorderLayout.EAST);
		this.dmdWarehNameLabel = new JLabel();
		this.dmdWarehNameLabel.setText(DataModel.getDefault().getLabel("DMD_WAREH.DMD_WAREH_NAME"));
		this.basicInfoPanel.add(this.dmdWarehNameLabel,
								new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.dmdWarehNameField = new JdbTextField();
		this.dmdWarehNameField.setDataSet(masterDataSet);
		this.dmdWarehNameField.setColumnName("DMD_WAREH_NAME");
		this.dmdWarehNameField.setEditable(false);
		this.basicInfoPanel.add(this.dmdWarehNameField,
								new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		this.exMfoNumLabel = new JLabel();
		this.exMfoNumLabel.setText(DataModel.getDefault().getLabel("MFO.EX_MFO_NUM"));
		this.basicInfoPanel.add(this.exMfoNumLabel,
								new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.exMfoNumField = new JdbTextField();
		this.exMfoNumField.setDataSet(masterDataSet);
		this.exMfoNumField.setColumnName("EX_MFO_NUM");
		this.basicInfoPanel.add(this.exMfoNumField,
								new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		this.ttlQtyLabel = new JLabel();
		this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("MFO.TTL_QTY"));
		this.basicInfoPanel.add(this.ttlQtyLabel,
								new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyField = new JdbTextField();
		this.ttlQtyField.setDataSet(masterDataSet);
		this.ttlQtyField.setColumnName("TTL_QTY");
		this.ttlQtyField.setEditable(false);
		this.ttlQtyField.setColumns(8);
		this.basicInfoPanel.add(this.ttlQtyField,
								new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
		                            GridBagConstraints.CENTER,
		                            GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
		this.ttlValLabel = new JLabel();
		this.ttlValLabel.setText(DataModel.getDefault().getLabel("MFO.TTL_VAL"));
		this.basicInfoPanel.add(this.ttlValLabel,
								new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.ttlValField = new JdbTextField();
		this.ttlValField.setDataSet(masterDataSet);
		this.ttlValField.setColumnName("TTL_VAL");
		this.ttlValField.setEditable(false);
		this.ttlValField.setColumns(8);
		this.basicInfoPanel.add(this.ttlValField,
								new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlFinQtyLabel = new JLabel();
		this.ttlFinQtyLabel.setText(DataModel.getDefault().getLabel("MFO.TTL_FIN_QTY"));
		this.basicInfoPanel.add(this.ttlFinQtyLabel,
								new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.ttlFinQtyField = new JdbTextField();
		this.ttlFinQtyField.setDataSet(masterDataSet);
		this.ttlFinQtyField.setColumnName("TTL_FIN_QTY");
		this.ttlFinQtyField.setEditable(false);
		this.ttlFinQtyField.setColumns(8);
		this.basicInfoPanel.add(this.ttlFinQtyField,
								new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
		                            GridBagConstraints.CENTER,
		                            GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
		this.ttlFinValLabel = new JLabel();
		this.ttlFinValLabel.setText(DataModel.getDefault().getLabel("MFO.TTL_FIN_VAL"));
		this.basicInfoPanel.add(this.ttlFinValLabel,
								new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.ttlFinValField = new JdbTextField();
		this.ttlFinValField.setDataSet(masterDataSet);
		this.ttlFinValField.setColumnName("TTL_FIN_VAL");
		this.ttlFinValField.setEditable(false);
		this.ttlFinValField.setColumns(8);
		this.basicInfoPanel.add(this.ttlFinValField,
								new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRcvQtyLabel = new JLabel();
		this.ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("MFO.TTL_RCV_QTY"));
		this.basicInfoPanel.add(this.ttlRcvQtyLabel,
								new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRcvQtyField = new JdbTextField();
		this.ttlRcvQtyField.setDataSet(masterDataSet);
		this.ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
		this.ttlRcvQtyField.setEditable(false);
		this.ttlRcvQtyField.setColumns(8);
		this.basicInfoPanel.add(this.ttlRcvQtyField,
								new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRcvValLabel = new JLabel();
		this.ttlRcvValLabel.setText(DataModel.getDefault().getLabel("MFO.TTL_RCV_VAL"));
		this.basicInfoPanel.add(this.ttlRcvValLabel,
								new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRcvValField = new JdbTextField();
		this.ttlRcvValField.setDataSet(masterDataSet);
		this.ttlRcvValField.setColumnName("TTL_RCV_VAL");
		this.ttlRcvValField.setEditable(false);
		this.ttlRcvValField.setColumns(8);
		this.basicInfoPanel.add(this.ttlRcvValField,
								new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRwkQtyLabel = new JLabel();
		this.ttlRwkQtyLabel.setText(DataModel.getDefault().getLabel("MFO.TTL_RWK_QTY"));
		this.basicInfoPanel.add(this.ttlRwkQtyLabel,
								new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRwkQtyField = new JdbTextField();
		this.ttlRwkQtyField.setDataSet(masterDataSet);
		this.ttlRwkQtyField.setColumnName("TTL_RWK_QTY");
		this.ttlRwkQtyField.setEditable(false);
		this.ttlRwkQtyField.setColumns(8);
		this.basicInfoPanel.add(this.ttlRwkQtyField,
								new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
		                            GridBagConstraints.CENTER,
		                            GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRwkValLabel = new JLabel();
		this.ttlRwkValLabel.setText(DataModel.getDefault().getLabel("MFO.TTL_RWK_VAL"));
		this.basicInfoPanel.add(this.ttlRwkValLabel,
								new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRwkValField = new JdbTextField();
		this.ttlRwkValField.setDataSet(masterDataSet);
		this.ttlRwkValField.setColumnName("TTL_RWK_VAL");
		this.ttlRwkValField.setEditable(false);
		this.ttlRwkValField.setColumns(8);
		this.basicInfoPanel.add(this.ttlRwkValField,
								new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeLabel = new JLabel();
		this.opTimeLabel.setText(DataModel.getDefault().getLabel("MFO.OP_TIME"));
		this.basicInfoPanel.add(this.opTimeLabel,
								new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeField = new JdbTextField();
		this.opTimeField.setDataSet(masterDataSet);
		this.opTimeField.setColumnName("OP_TIME");
		this.opTimeField.setEditable(false);
		this.opTimeField.setColumns(8);
		this.basicInfoPanel.add(this.opTimeField,
								new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.CENTER,
		                            GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeLabel = new JLabel();
		this.chkTimeLabel.setText(DataModel.getDefault().getLabel("MFO.CHK_TIME"));
		this.basicInfoPanel.add(this.chkTimeLabel,
								new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeField = new JdbTextField();
		this.chkTimeField.setDataSet(masterDataSet);
		this.chkTimeField.setEditable(false);
		this.chkTimeField.setColumns(8);
		this.chkTimeField.setColumnName("CHK_TIME");
		this.basicInfoPanel.add(this.chkTimeField,
								new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		this.fillerPanel = new JPanel();
		this.basicInfoPanel.add(this.fillerPanel,
								new GridBagConstraints(0, 14, 10, 1, 0.0, 1.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

		this.controlPanel = new JPanel();
		GridBagLayout gridBagLayout4 = new GridBagLayout();
		gridBagLayout4.rowHeights = new int[] {
				5, 0, 5};
		gridBagLayout4.columnWidths = new int[] {
				5, 0, 0, 5, 0, 0, 5};
		this.controlPanel.setLayout(gridBagLayout4);
		this.detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlPanel, null);
		this.mfEnabledLabel = new JLabel();
		// Labeled as required because validateMaster rejects an empty MF_ENABLED. The
		// multi-implementation label below is colored for the same reason.
		this.mfEnabledLabel.setForeground(SystemColor.activeCaption);
		this.mfEnabledLabel.setText(DataModel.getDefault().getLabel("MFO.MF_ENABLED"));
		this.controlPanel.add(this.mfEnabledLabel,
							  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.WEST,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));

		this.mfEnabledCombo = new JdbComboBox();
		this.mfEnabledCombo.setDataSet(masterDataSet);
		this.mfEnabledCombo.setColumnName("MF_ENABLED_DESC");
		this.mfEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 6));
		this.controlPanel.add(this.mfEnabledCombo,
							  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.CENTER,
		                            GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));

		this.multiImplLabel = new JLabel();
		this.multiImplLabel.setForeground(SystemColor.activeCaption);
		this.multiImplLabel.setText(DataModel.getDefault().getLabel("MFO.MULTI_IMPL"));

		this.controlPanel.add(this.multiImplLabel,
							  new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
		                            GridBagConstraints.CENTER,
		                            GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));


		this.multiImplCombo = new JdbComboBox();
		this.multiImplCombo.setDataSet(masterDataSet);
		this.multiImplCombo.setColumnName("MULTI_IMPL_DESC");
		this.multiImplCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
    'A', 6));
		this.controlPanel.add(this.multiImplCombo,
							  new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		this.controlFillerPanel = new JPanel();
		this.controlFillerPanel.setLayout(new BorderLayout());
		this.controlPanel.add(this.controlFillerPanel,
							  new GridBagConstraints(6, 2, 1, 1, 1.0, 1.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));

		this.remarksPanel = new JPanel();
		this.remarksPanel.setLayout(new BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("MFO.REMARKS"), null, remarksPanel, null);
		this.remarksScrollPane = new JScrollPane();
		this.remarksPanel.add(this.remarksScrollPane);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane.setViewportView(this.remarksArea);
		this.footerSouthPanel = new JPanel();
		this.footerSouthPanel.setLayout(new BorderLayout());
		this.detailFooterPanel.add(this.footerSouthPanel, BorderLayout.NORTH);
		this.pssInfoPanel = new PssInfoPanel();
		this.footerSouthPanel.add(this.pssInfoPanel,
								  BorderLayout.NORTH);
		// Both assistance panels start hidden. Their checkboxes show them, or prepared clicks the
		// input checkbox when PRODUCT_INPUT_DEFAULT_VISIBLE is set.
		this.pssInfoPanel.setVisible(false);
		this.productInputPanel = new ProductInputPanel();
		this.footerSouthPanel.add(this.productInputPanel, BorderLayout.SOUTH);
		this.productInputPanel.setVisible(false);
		this.confirmItem = new JMenuItem();
		this.confirmItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		// setAction copies the action's name into the item's text, so the caption set just before
		// is replaced by the same caption from the action.
		this.confirmItem.setAction(this.confirmAction);
		this.extOpMenu.add(this.confirmItem);
		this.redoItem = new JMenuItem();
		this.redoItem.setText(DataModel.getDefault().getCaption("REDO"));
		this.redoItem.setAction(this.redoAction);
		this.extOpMenu.add(this.redoItem);
		this.extOpMenu.addSeparator();
		this.checkItem = new JMenuItem();
		this.checkItem.setText(DataModel.getDefault().getCaption("CHECK"));
		this.checkItem.setAction(this.checkAction);
		this.extOpMenu.add(this.checkItem);
		this.uncheckItem = new JMenuItem();
		this.uncheckItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		this.uncheckItem.setAction(this.uncheckAction);
		this.extOpMenu.add(this.uncheckItem);
		this.extOpMenu.addSeparator();
		this.closeItem = new JMenuItem();
		this.closeItem.setText(DataModel.getDefault().getCaption("CLOSE"));
		this.closeItem.setAction(this.closeAction);
		this.extOpMenu.add(this.closeItem);
		this.reuseItem = new JMenuItem();
		this.reuseItem.setText(DataModel.getDefault().getCaption("REUSE"));
		this.reuseItem.setAction(this.reuseAction);
		this.extOpMenu.add(this.reuseItem);
		this.extOpMenu.addSeparator();
		this.suspendItem = new JMenuItem();
		this.suspendItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.suspendItem.setAction(this.suspendAction);
		this.extOpMenu.add(this.suspendItem);
		this.resumeItem = new JMenuItem();
		this.resumeItem.setAction(this.resumeAction);
		this.resumeItem.setText(DataModel.getDefault().getCaption("RESUME"));
		this.extOpMenu.add(this.resumeItem);
		this.extOpMenu.addSeparator();
		this.abolishItem = new JMenuItem();
		this.abolishItem.setAction(this.abolishAction);
		this.abolishItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		this.extOpMenu.add(this.abolishItem);
		this.extOpMenu.addSeparator();
		this.recalculateMrqItem = new JMenuItem();
		this.recalculateMrqItem.setAction(this.recalculateMrqAction);
		this.recalculateMrqItem.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("RECALCULATE_FOR"), DataModel.getDefault().getCaption("MRT")));
		this.extOpMenu.add(this.recalculateMrqItem);
		this.footerWestPanel = new JPanel();
		this.formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
		// Shows the progress description of the current order in the footer, next to the suspended
		// and cancelled labels.
		this.progressDescLabel = new JdbLabel();
		this.footerWestPanel.add(this.progressDescLabel);
		this.progressDescLabel.setDataSet(masterDataSet);
		this.progressDescLabel.setColumnName("PROGRESS_DESC");
		this.suspendedLabel = new JLabel();
		this.suspendedLabel.setForeground(SystemColor.RED);
		this.footerWestPanel.add(this.suspendedLabel);
		this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.cancelledLabel = new JLabel();
		this.cancelledLabel.setForeground(SystemColor.RED);
		this.footerWestPanel.add(cancelledLabel);
		this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		this.footerEastPanel = new JPanel();
		GridBagLayout gridBagLayout5 = new GridBagLayout();
		gridBagLayout5.rowHeights = new int[] {
				5, 0, 5};
		gridBagLayout5.columnWidths = new int[] {
				5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		this.footerEastPanel.setLayout(gridBagLayout5);
		this.formFooterPanel.add(this.footerEastPanel, BorderLayout.EAST);
		this.oprLabel = new JLabel();
		this.footerEastPanel.add(this.oprLabel,
								 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.oprNumLabel = new JdbLabel();
		this.oprNumLabel.setDataSet(masterDataSet);
		this.oprNumLabel.setColumnName("OPR_NUM");
		this.footerEastPanel.add(this.oprNumLabel,
								 new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel = new JdbLabel();
		this.footerEastPanel.add(this.oprNameLabel,
								 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");
		this.chkrLabel = new JLabel();
		this.footerEastPanel.add(this.chkrLabel,
								 new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		this.footerEastPanel.add(chkrNumLabel,
								 new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.chkrNameLabel = new JdbLabel();
		this.footerEastPanel.add(this.chkrNameLabel,
								 new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.chkrNameLabel.setDataSet(this.masterDataSet);
		this.chkrNameLabel.setColumnName("CHKR_NAME");
		this.summaryPanel = new JPanel();
		this.detailSummaryExtendedPanel.add(this.summaryPanel,
											new GridBagConstraints(12, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout gridBagLayout6 = new GridBagLayout();
		gridBagLayout6.columnWidths = new int[] {
				5, 0, 0, 5, 0, 0, 5};
		this.footerExtendedPanel.setLayout(gridBagLayout6);
		this.ttlQtyFooterLabel = new JLabel();
		this.ttlQtyFooterLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		this.footerExtendedPanel.add(this.ttlQtyFooterLabel,
									 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtySumLabel = new JdbLabel();
		// Placeholder text shown until the bound aggregate supplies a value.
		this.ttlQtySumLabel.setText("0");
		this.ttlQtySumLabel.setDataSet(this.masterDataSet);
		this.ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
		this.footerExtendedPanel.add(this.ttlQtySumLabel,
									 new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlValFooterLabel = new JLabel();
		this.ttlValFooterLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		this.footerExtendedPanel.add(this.ttlValFooterLabel,
									 new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.ttlValSumLabel = new JdbLabel();
		this.ttlValSumLabel.setText("0");
		this.ttlValSumLabel.setDataSet(this.masterDataSet);
		this.ttlValSumLabel.setColumnName("TTL_VAL_SUM");
		this.footerExtendedPanel.add(this.ttlValSumLabel,
									 new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
		this.footerFillerPanel = new JPanel();
		this.footerExtendedPanel.add(this.footerFillerPanel,
									 new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
		                            GridBagConstraints.CENTER,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
	}


	/**
	 * Abolish is the only operation that asks for confirmation. Any answer other than yes leaves
	 * the orders untouched.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Option type 0 = yes/no, message type 3 = question, result 0 = yes.
			if (JOptionPane.showConfirmDialog(ManufactureOrderFrame.
											  this,
											  MessageFormat.format(DataModel.
					getDefault().
					getSentence(
					"MSG_ABOLISH_OBJECT_PROMPT"),
					DataModel.getDefault().
					getCaption("MFO")),
											  ManufactureOrderFrame.
											  this.
											  getTitle(),
											  JOptionPane.YES_NO_OPTION,
											  JOptionPane.QUESTION_MESSAGE) !=
				JOptionPane.YES_OPTION) {
				return;
			}
			runOperation(abolishAction);
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Each action passes its own field instance, so runOperation can identify the
			// operation by the instance's class.
			runOperation(closeAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOperation(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOperation(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOperation(checkAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOperation(resumeAction);
		}
	}

	private class ReuseAction extends AbstractAction {
		ReuseAction() {
			super(DataModel.getDefault().getCaption("REUSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOperation(reuseAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOperation(suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOperation(uncheckAction);
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		/**
		 * Runs on both select and deselect. Scope sync and the context push happen only when the
		 * panel has become visible.
		 */
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assistInfoCheck.isSelected());
			if (pssInfoPanel.isVisible()) {
				syncUnitScope();
				sendAssistEvent();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		/**
		 * The scope is synced when the input panel appears, so its unit list matches the current
		 * order.
		 */
		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(assistInputCheck.isSelected());
			if (productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Without a class on the row, any product color can be picked. With a class, only that
		 * class's colors are offered.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			if (dataSet.isNull("PROD_CLS_ID")) {
				recordSet = ProductColorSelectDialog.
						select(ManufactureOrderFrame.this,
							   null,
							   false, false);
			}
			else {
				recordSet = ColorInProductSelectDialog.
						select(ManufactureOrderFrame.this,
							   dataSet.getBigDecimal("PROD_CLS_ID"),
							   false);
			}
			if (recordSet != null) {
				// The picked record is kept for the COLOR_ID change listener, which uses it
				// instead of a server lookup.
				colorRecord = recordSet.getRecord(0);

				Variant formattedColorCode = new Variant(Variant.STRING);
				formattedColorCode.setString(colorRecord.getField("COLOR_CODE").
											 getString());
				return formattedColorCode;
			}
			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws
				RemoteException {
			// This runs only for a color typed by hand. When a product, class or color record is
			// pending from a dialog or product code change, this step is skipped.
			if (prodRecord == null && prodClsRecord == null &&
					!newValue.isNull()) {
				if (colorRecord == null) {
					// A typed color needs the row's class, because the product color is looked up
					// by class and color together.
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet.getColumn(
								"PROD_CLS_CODE"));
					}

					VariantHolder prodColorHolder = new VariantHolder();
					VariantHolder errorsHolder = new VariantHolder();
					if (!ProductColorHelper.get(new Object[] {
						dataSet.getBigDecimal("PROD_CLS_ID"),
						newValue.getBigDecimal()}, prodColorHolder, errorsHolder)) {
						throw new RuntimeException( (String)
							errorsHolder.value);
					}
					colorRecord = ( (RecordSet) prodColorHolder.value).getRecord
							(0);
				}
				try {
					// Only when the line has no class yet does the color record supply the class
					// columns.
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID",
											  colorRecord.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE",
										  colorRecord.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME",
										  colorRecord.getField("PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID",
										  colorRecord.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT",
											  colorRecord.getField("QTY_DIGIT").getNumber());
					}

					String edition = null;
          // The edition is taken from the color record only when the color has a single edition
          // and it differs from the row's current edition.
          if (!BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").
                                      getString()) &&
              !colorRecord.getField("EDITION").isNull() &&
              !colorRecord.getField("EDITION").getString().
              equals(dataSet.getString("EDITION"))) {
            edition = colorRecord.getField("EDITION").getString();
          }

					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				}
				finally {
					// Always cleared, so a record picked once is not reused for another row.
					colorRecord = null;
				}
			}
		}

	}

	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Without a class there is no dialog, and the null return leaves the edition unchanged.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			if (dataSet.isNull("PROD_CLS_ID")) {
				return null;
			}

			RecordSet recordSet = EditionInProductSelectDialog.
					select(ManufactureOrderFrame.this,
						   dataSet.getBigDecimal("PROD_CLS_ID"),
						   false);
			if (recordSet != null) {
				editionRecord = recordSet.getRecord(0);

				Variant formattedEdition = new Variant(Variant.STRING);
				formattedEdition.setString(editionRecord.getField("EDITION").
										   getString());
				return formattedEdition;
			}
			return null;
		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {
		/**
		 * Flat grid only. DetailTdDataSetNavigationListener covers spread mode, so each move sends
		 * exactly one event.
		 */
		public void navigated(NavigationEvent e) {
			if (!spreadCheck.isSelected()) {
				sendAssistEvent();
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws
				Exception {
			// The class is resolved only when no product or color record is pending, because those
			// listeners set the class themselves.
			if (prodRecord == null && colorRecord == null) {
				String prodClsCode = newValue.getString();
				// An empty class code clears every column that depends on the class, including the
				// price and any extended class columns.
				if (prodClsCode.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender.clearExtendedColumnValues(extensionFormula, (StorageDataSet) dataSet);
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
					dataSet.setAssignedNull("UNIT_PRICE");
				}
				else {
					// A typed code is looked up on the server, and newValue is replaced by the
					// stored code, so the column keeps the server's spelling.
					if (prodClsRecord == null) {
						VariantHolder prodClsHolder = new VariantHolder();
			      prodClsHolder.value = new TransientRecordSet[] {
							new TransientRecordSet(), null};
						VariantHolder errorsHolder = new VariantHolder();
						if (!ProductClassHelper.get(prodClsCode, true,
													ManufactureOrderFrame.this,
													prodClsHolder, errorsHolder)) {
							throw new Exception( (String) errorsHolder.value);
						}
						prodClsRecord = ( (RecordSet[]) prodClsHolder.value)[0].
								getRecord(0);
						newValue.setString(prodClsRecord.getField(
								"PROD_CLS_CODE").getString());
					}
					try {
						dataSet.setBigDecimal("PROD_CLS_ID",
											  prodClsRecord.getField("PROD_CLS_ID").getNumber());
						// The price is loaded before the name and other fields, right after
						// PROD_CLS_ID is set, because loadUnitPrice reads that column.
						loadUnitPrice(dataSet);
						dataSet.setString("PROD_NAME",
										  prodClsRecord.getField("PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID",
										  prodClsRecord.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT",
											  prodClsRecord.getField("QTY_DIGIT").getNumber());
						DocProductClassColumnsExtender.fillInExtendedColumnValues(extensionFormula, (StorageDataSet) dataSet, prodClsRecord);
						BigDecimal colorId = null;
            // The color and edition are filled in only when the class has a single one.
            if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_COLOR").
                                        getString()) &&
                !prodClsRecord.getField("COLOR_ID").isNull()) {
              colorId = prodClsRecord.getField("COLOR_ID").getNumber();
            }

						String edition = null;
            if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_EDITION").
                                        getString()) &&
                !prodClsRecord.getField("EDITION").isNull()) {
              edition = prodClsRecord.getField("EDITION").getString();
            }

						if (colorId != null) {
							dataSet.setBigDecimal("COLOR_ID", colorId);
						}
						if (edition != null) {
							dataSet.setString("EDITION", edition);
						}
					}
					finally {
						// Cleared even when a later step throws, so a picked class is never reused
						// for another row.
						prodClsRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductClassSelectDialog.
        select(ManufactureOrderFrame.this, null, false, false);
			if (recordSet != null) {
				prodClsRecord = recordSet.getRecord(0);

				Variant formattedProdClsCode = new Variant(Variant.STRING);
				formattedProdClsCode.
						setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
				return formattedProdClsCode;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws
				Exception {
			String prodCode = newValue.getString();
			// An empty code clears the product and all columns derived from it, the price
			// included.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(extensionFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("UNIT_PRICE");
				dataSet.setAssignedNull("EDITION");
			}
			else {
				// The server is skipped when the record picked in the dialog matches the code.
				if (prodRecord == null ||
						!prodRecord.getField("PROD_CODE").getString().equals(
						prodCode)) {
					VariantHolder prodHolder = new VariantHolder();
					prodHolder.value = new TransientRecordSet();
					VariantHolder errorsHolder = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCode, true,
												   ManufactureOrderFrame.this,
												   prodHolder, errorsHolder)) {
						throw new Exception( (String) errorsHolder.value);
					}
					// The first record of the lookup result is taken, and its stored code replaces
					// the typed value.
					prodRecord = ( (RecordSet) prodHolder.value).getRecord(0);
					newValue.
							setString(prodRecord.getField("PROD_CODE").getString());
				}
				try {
					dataSet.setBigDecimal("PROD_ID",
										  prodRecord.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID",
										  prodRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE",
									  prodRecord.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME",
									  prodRecord.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT",
										  prodRecord.getField("QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID",
									  prodRecord.getField("SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(extensionFormula, (StorageDataSet) dataSet, prodRecord);
					dataSet.setBigDecimal("COLOR_ID",
										  prodRecord.getField("COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID",
										  prodRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION", prodRecord.getField("EDITION").getString());
					// The flat grid loads the price here, while the spread grid loads it from its
					// own insert paths.
					if (dataSet == detailDataSet &&
							detailTable.getDataSet() == detailDataSet) {
						loadUnitPrice(dataSet);
					}
				}
				finally {
					// Cleared in finally, so the next code change on any row does its own lookup
					// unless a caller sets the record again.
					prodRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Single product pick. The record is stored for the PROD_CODE change listener, which
			// then skips the server.
			RecordSet recordSet = ProductSelectDialog.select(ManufactureOrderFrame.
				this, null, false, false);
			if (recordSet != null) {
				prodRecord = recordSet.getRecord(0);

				Variant formattedProdCode = new Variant(Variant.STRING);
				formattedProdCode.
						setString(prodRecord.getField("PROD_CODE").getString());
				return formattedProdCode;
			}
			return null;
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				// The quantity is rounded to the class's QTY_DIGIT places, half up. For example,
				// with 2 digits 1.235 becomes 1.24. QTY_DIGIT must be set first, or intValue fails
				// on null.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet
						.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
				BigDecimal qty = newValue.getBigDecimal();
				// Zero is accepted even when negative quantities are not allowed.
				if (!negativeQtyAllowed && qty.compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel.
							getDefault().
							getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().
							getCaption("MFO_DTL.QTY"), Integer.valueOf(0)));
				}
			}
		}

		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			updateLineValue(column);

			// When manufacturing is off, the finished figures mirror the ordered ones.
			if (!Boolean.valueOf(BoolStr.
				getBoolean(masterDataSet.getString("MF_ENABLED")))) {
				dataSet.setBigDecimal("FIN_QTY", dataSet.getBigDecimal("QTY"));
				dataSet.setBigDecimal("FIN_VAL", dataSet.getBigDecimal("VAL"));
			}
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			// A price change updates only VAL. Unlike a quantity change, it does not copy into
			// FIN_VAL.
			updateLineValue(column);
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				// The current row is posted before the grid mode switches. If it fails, the
				// checkbox is restored and the error is shown or rethrown.
				detailTable.getDataSet().post();
			}
			catch (DataSetException ex) {
				spreadCheck.setSelected(!spreadCheck.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(
								detailDataSet,
								detailTable,
								ex));
				}
				else {
					throw ex;
				}
				return;
			}


			// On attach, the spread view wraps detailDataSet and becomes the grid's dataset, and
			// detailTdDataSets tells the base frame which spread view belongs to the detail
			// dataset.
			if (spreadCheck.isSelected()) {
				specTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(specTdDataSet);
				detailTdDataSets.put(detailDataSet, specTdDataSet);
			}
			else {
				specTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			// The info panel's detail part is shown only in spread mode.
			pssInfoPanel.setDetailVisible(spreadCheck.isSelected());
			// Repositions on the current row of the newly shown dataset before the detail status
			// is refreshed.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(NavigationEvent e) {
			if (spreadCheck.isSelected()) {
				sendAssistEvent();
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		/**
		 * Runs when a spread row's keys change. Class, color, spec and edition together name one
		 * product, whose code is written to PROD_CODE of the detail dataset, and the PROD_CODE
		 * listener then finds prodRecord already set.
		 */
		public void validate(TdDataSet tdSet, ReadWriteRow keyRow) {
			String prodClsCode = keyRow.getString("PROD_CLS_CODE");
			String specNumber = keyRow.getString("SPEC_NUM");
			// Without both a class and a spec there is no product, so the detail code is cleared.
			if (prodClsCode.length() == 0 || specNumber.length() == 0) {
				tdSet.getDataSet().setAssignedNull("PROD_CODE");
			}
			else {
				VariantHolder prodHolder = new VariantHolder();
				prodHolder.value = new TransientRecordSet();
				VariantHolder errorsHolder = new VariantHolder();
				// The lookup key is built in this order: class code, color code, spec number
				// prefixed with #, and edition.
				Object[] keys = new Object[] {
						prodClsCode,
						keyRow.getString("COLOR_CODE"),
						"#" + keyRow.getString("SPEC_NUM"),
						keyRow.getString("EDITION")};
				try {
					if (!ProductHelper.getByNumber(keys,
						false, null, prodHolder,
						errorsHolder)) {
						throw new Exception( (String) errorsHolder.value);
					}
					prodRecord = ( (RecordSet) prodHolder.value).getRecord(0);
					tdSet.getDataSet().setString("PROD_CODE",
												 prodRecord.getField("PROD_CODE").getString());
				}
				catch (Exception ex) {
					// A failed lookup surfaces as a DataSetException that carries only the
					// message.
					throw new DataSetException(ex.getMessage());
				}
			}
		}
	}

	private class MasterDataSetDmdUnitNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				// Null type 1 is assigned to the value, so an empty entry stores null.
				newValue.setNull(1);
				dataSet.setAssignedNull("DMD_UNIT_ID");
				dataSet.setAssignedNull("DMD_UNIT_NAME");
				dataSet.setAssignedNull("DMD_WAREH_ID");
				dataSet.setAssignedNull("DMD_WAREH_NUM");
				dataSet.setAssignedNull("DMD_WAREH_NAME");
			}
			else {
				// A record picked in the dialog whose number matches the value skips the server
				// lookup.
				if (dmdUnitRecord == null ||
						!dmdUnitRecord.getField("UNIT_NUM").getString().equals(
						newValue.getString())) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder errorsHolder = new VariantHolder();
					try {
						// Demand units are units of type VE under the owner company.
						if (!SysUnitHelper.get( (BigDecimal)
								Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								newValue.toString(),
								"VE", true, ManufactureOrderFrame.
								this,
								unitHolder, errorsHolder)) {
							throw new Exception( (String) errorsHolder.value);
						}
						dmdUnitRecord = ( (RecordSet) unitHolder.value).
								getRecord(0);
						newValue.setString(dmdUnitRecord.getField("UNIT_NUM").
										   getString());
					}
					catch (Exception ex) {
						// The error is tied to the column and the demand unit field for display.
						throw new DataAwareException(1004,
													 ex.getMessage(), column, dmdUnitNumField);
					}
				}
				dataSet.setBigDecimal("DMD_UNIT_ID",
									  dmdUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("DMD_UNIT_NAME",
								  dmdUnitRecord.getField("UNIT_NAME").getString());
				// A new demand unit clears the demand warehouse, which belongs to the old unit.
				dataSet.setAssignedNull("DMD_WAREH_ID");
				dataSet.setAssignedNull("DMD_WAREH_NUM");
				dataSet.setAssignedNull("DMD_WAREH_NAME");

				dmdUnitRecord = null;
			}
			// Refreshes the required labels and action states after the demand fields have
			// changed.
			showRowStatus();
		}

		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			// The scope sync runs in changed rather than validate, after the new DMD_UNIT_ID has
			// been stored.
			if (pssInfoPanel.isVisible() ||
					productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}
	}

	private class MasterDataSetDmdUnitNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Same unit type VE as the typed-number lookup, so both paths accept the same units.
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(ManufactureOrderFrame.
				this,
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
				"VE", null, false, true);
			if (recordSet != null) {
				dmdUnitRecord = recordSet.getRecord(0);

				Variant formattedUnitNum = new Variant(Variant.STRING);
				formattedUnitNum.
						setString(dmdUnitRecord.getField("UNIT_NUM").getString());
				return formattedUnitNum;
			}
			return null;
		}
	}

	private class MasterDataSetDmdWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue) throws
				Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("DMD_WAREH_ID");
				dataSet.setAssignedNull("DMD_WAREH_NAME");
			}
			else {
				// The demand unit is read from the row, which the unit listener has already
				// filled.
				BigDecimal dmdUnitId = dataSet.getBigDecimal("DMD_UNIT_ID");
				// A demand warehouse can be chosen only after a demand unit; zero counts as unset.
				if (dmdUnitId == null || dmdUnitId.intValue() == 0) {
					dmdUnitNumField.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel.
						getDefault().
						getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().
						getCaption("DMD_UNIT.DMD_UNIT_NUM")));
				}

				if (dmdWarehRecord == null ||
						!dmdWarehRecord.getField("UNIT_NUM").getString().equals(
						newValue.getString())) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder errorsHolder = new VariantHolder();
					try {
						// Demand warehouses are WH units under the demand unit, not under the
						// owner company.
						if (!SysUnitHelper.get(dmdUnitId,
											   newValue.toString(),
											   "WH", true,
											   ManufactureOrderFrame.this,
											   unitHolder, errorsHolder)) {
							throw new Exception( (String) errorsHolder.value);
						}
						dmdWarehRecord = ( (RecordSet) unitHolder.value).
								getRecord(0);
						newValue.setString(dmdWarehRecord.getField("UNIT_NUM").
										   getString());
					}
					catch (Exception ex) {
						throw new DataAwareException(1004,
													 ex.getMessage(), column, dmdWarehNumField);
					}
				}
				dataSet.setBigDecimal("DMD_WAREH_ID",
									  dmdWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("DMD_WAREH_NAME",
								  dmdWarehRecord.getField("UNIT_NAME").getString());

				dmdWarehRecord = null;
			}
		}

		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			if (pssInfoPanel.isVisible() ||
					productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}

	}

	private class MasterDataSetDmdWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Without a demand unit, the dialog is replaced by an error message, focus moves to
			// the unit field, and null leaves the warehouse number unchanged.
			BigDecimal dmdUnitId = dataSet.getBigDecimal("DMD_UNIT_ID");
			if (dmdUnitId == null || dmdUnitId.intValue() == 0) {
				dataSet.setAssignedNull("DMD_UNIT_ID");
				dataSet.setAssignedNull("DMD_WAREH_NAME");
				// Message type 0 = error.
				JOptionPane.showMessageDialog(ManufactureOrderFrame.this,
											  MessageFormat.format(DataModel.
					getDefault().
					getSentence(
					"MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().
					getCaption(
					"DMD_UNIT.DMD_UNIT_NUM")),
											  ManufactureOrderFrame.
											  this.getTitle(),
											  JOptionPane.ERROR_MESSAGE);
				dmdUnitNumField.requestFocusInWindow();
				return null;
			}

			RecordSet recordSet = SysOwnerUnitSelectDialog.select(ManufactureOrderFrame.
				this,
				dmdUnitId, "WH", null, false, true);
			if (recordSet != null) {
				dmdWarehRecord = recordSet.getRecord(0);

				Variant formattedWarehNum = new Variant(Variant.STRING);
				formattedWarehNum.
						setString(dmdWarehRecord.getField("UNIT_NUM").getString());
				return formattedWarehNum;
			}
			return null;
		}
	}

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // Owner ID, code and name come from the session environment, so every new order belongs to
      // the logged-in owner unit.
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

      // With exactly one order type it is preselected. invokeLater waits until the insert event
      // finishes before setting it.
      if (mfoTypeDataSet.rowCount() == 1) {
        final DataSet ds = dataSet;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // mfoTypeDataSet has a single row here, so getString reads the only type. Setting it
            // runs the type listener, which fills the flag defaults.
            ds.setString("MFO_TYPE", mfoTypeDataSet.getString("MFO_TYPE"));
          }
        });
      }
    }
  }

	private class MasterDataSetMfEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Manufacturing on clears the finished figures, and off copies QTY and VAL into them
			// for every line. The loop leaves the detail cursor on the last row.
			if (BoolStr.getBoolean(newValue.getString())) {
				// For example, two lines with quantities 5 and 3 get FIN_QTY 5 and 3 when
				// manufacturing is turned off, and null when it is turned on.
				for (int i = 0; i < detailDataSet.getRowCount(); i++) {
					detailDataSet.goToRow(i);
					detailDataSet.setAssignedNull("FIN_QTY");
					detailDataSet.setAssignedNull("FIN_VAL");
				}
			}
			else {
				for (int i = 0; i < detailDataSet.getRowCount(); i++) {
					detailDataSet.goToRow(i);
					detailDataSet.setBigDecimal("FIN_QTY", detailDataSet.getBigDecimal("QTY"));
					detailDataSet.setBigDecimal("FIN_VAL", detailDataSet.getBigDecimal("VAL"));
				}
			}
			showRowStatus();
		}
	}

	private class MasterDataSetMfoTypeColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Picking a type resets MF_ENABLED and MULTI_IMPL to that type's defaults.
			mfoTypeControl.loadType(newValue.getString(), mfoTypeDataSet);
			dataSet.setString("MF_ENABLED",
							  BoolStr.getString(mfoTypeControl.mfEnabled));
			dataSet.setString("MULTI_IMPL",
							  BoolStr.getString(mfoTypeControl.multiImpl));
		}
	}

	private class MasterDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			}
			else {
				if (rcvWarehUnitRecord == null ||
						!rcvWarehUnitRecord.getField("UNIT_NUM").getString().equals(
						newValue.getString())) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder errorsHolder = new VariantHolder();
					try {
						// Receiving warehouses are units of the order's owner unit with one of the
						// types in rcvWarehTypes.
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
											   newValue.toString(),
											   rcvWarehTypes, true,
											   ManufactureOrderFrame.this,
											   unitHolder,
											   errorsHolder)) {
							throw new Exception( (String) errorsHolder.value);
						}
						rcvWarehUnitRecord = ( (RecordSet) unitHolder.value).
									getRecord(0);
						newValue.setString(rcvWarehUnitRecord.getField("UNIT_NUM").
									getString());
					}
					catch (Exception ex) {
						throw new DataAwareException(1004,
														 ex.getMessage(), column, rcvWarehNumField);
					}
				}
				try {
					dataSet.setBigDecimal("RCV_WAREH_ID",
							rcvWarehUnitRecord.getField("UNIT_ID").getNumber());
					dataSet.setString("RCV_WAREH_NAME",
							rcvWarehUnitRecord.getField("UNIT_NAME").getString());
				}
				finally {
					rcvWarehUnitRecord = null;
				}
				// The input panel's unit follows the new warehouse right away, even while the
				// panel is hidden.
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
			}
		}

		/**
		 * The scope sync runs only while a panel is shown; afterNavigate and the checkboxes catch
		 * up later.
		 */
		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			if (pssInfoPanel.isVisible() ||
					productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}
	}

	private class MasterDataSetRcvWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
      // The privilege passed depends on whether the row is new: ADD for a new order and MODIFY
      // otherwise. The type list matches the typed-number lookup.
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(ManufactureOrderFrame.
					this,
					dataSet.getBigDecimal("UNIT_ID"),
          rcvWarehTypes,
          "WAREH_OF_RCV_MODE",
					"MANF",
					null, false, true,
					dataSet.isEditingNewRow() ?
					"MANUFACTURE_ORDER_ADD" :
					"MANUFACTURE_ORDER_MODIFY");
			if (recordSet != null) {
				rcvWarehUnitRecord = recordSet.getRecord(0);

				Variant formattedUnitNum = new Variant(Variant.STRING);
				formattedUnitNum.setString(rcvWarehUnitRecord.getField(
						"UNIT_NUM").getString());
				return formattedUnitNum;
			}
			return null;
		}
	}

	private class MasterDataSetWsNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("WS_ID");
				dataSet.setAssignedNull("WS_NAME");
			}
			else {
				if (workshopRecord == null ||
						!workshopRecord.getField("WS_NUM").getString().equals(
						newValue.getString())) {
				  // A workshop is looked up by the order's owner unit and the typed number.
				  Workshop workshop = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
				      newStub(Workshop.class);
					VariantHolder workshopHolder = new VariantHolder();
					workshopHolder.value = new TransientRecordSet();
				  VariantHolder errorsHolder = new VariantHolder();
					try {
						BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");
						String wsNum = newValue.getString();
						if (!workshop.get(new Object[] {
								unitId,
								wsNum
						},
									   workshopHolder, errorsHolder)) {
							throw new Exception( (String) errorsHolder.value);
						}
				    workshopRecord = ((RecordSet) workshopHolder.value).getRecord(0);
				  }
				  catch (Exception ex) {
				    throw new DataAwareException(1004,
				                                 ex.getMessage(), column, wsNumField);
					}
				}
				dataSet.setBigDecimal("WS_ID",
									  workshopRecord.getField("WS_ID").getNumber());
				dataSet.setString("WS_NAME",
								  workshopRecord.getField("WS_NAME").getString());
				// The ID and name have been copied from the workshop record, so it is cleared for
				// the next row.
				workshopRecord = null;
			}
		}
	}

	private class MasterDataSetWsNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// A new workshop frame serves as the selection dialog. A cancelled pick returns null
			// and leaves WS_NUM unchanged.
			RecordSet recordSet = new WorkshopFrame().select(ManufactureOrderFrame.this,
				 null, true);
			if (recordSet != null) {
				workshopRecord = recordSet.getRecord(0);

				Variant formattedWsNum = new Variant(Variant.STRING);
				formattedWsNum.setString(workshopRecord.getField("WS_NUM").
										 getString());
				return formattedWsNum;
			}
			return null;
		}
	}

	/**
	 * Flags of the current order type: which master fields are required, and the default and
	 * changeability of MF_ENABLED and MULTI_IMPL. An unknown type keeps the reset values.
	 */
	class MfoTypeControl {
		/**
		 * Each Alt flag tells whether the user may change the matching default; showRowStatus
		 * enables the combos from them.
		 */
		String mfoType;
		boolean rcvWarehRequired;
		boolean wsRequired;
		boolean dmdUnitRequired;
		boolean dmdWarehRequired;
		boolean mfEnabled;
		boolean mfEnabledAlt;
		boolean multiImpl;
		boolean multiImplAlt;

		MfoTypeControl() {
			reset();
		}

		/**
		 * Defaults for a missing or unknown type: nothing is required, both combos can be changed,
		 * and both flags are off.
		 */
		void reset() {
			rcvWarehRequired = false;
			wsRequired = false;
			dmdUnitRequired = false;
			dmdWarehRequired = false;
			mfEnabled = false;
			mfEnabledAlt = true;
			multiImpl = false;
			multiImplAlt = true;
		}

		void loadType(String mfoType, DataSet types) {
			// The type is stored before reset, so it is kept even when the type is not found.
			this.mfoType = mfoType;
			reset();

			DataRow keyRow = new DataRow(types, new String[] {
										 "MFO_TYPE"});
			keyRow.setString("MFO_TYPE", mfoType);

			// locate moves the types dataset's cursor to the matching row, and the getString calls
			// below read that row.
			if (types.locate(keyRow, Locate.FIRST)) {
				rcvWarehRequired = BoolStr.getBoolean(types.getString(
						"RCV_WAREH_REQD"));
				wsRequired = BoolStr.getBoolean(types.getString("WS_REQD"));
				dmdUnitRequired = BoolStr.getBoolean(types.getString(
						"DMD_UNIT_REQD"));
				dmdWarehRequired = BoolStr.getBoolean(types.getString(
						"DMD_WAREH_REQD"));
				mfEnabled = BoolStr.
						getBoolean(types.getString("MF_ENABLED"));
				mfEnabledAlt = BoolStr.
						getBoolean(types.getString("MF_ENABLED_ALT"));
				multiImpl = BoolStr.
						getBoolean(types.getString("MULTI_IMPL"));
				multiImplAlt = BoolStr.
						getBoolean(types.getString("MULTI_IMPL_ALT"));
			}
		}
	}

	private class RecalculateMrqAction extends AbstractAction {
		RecalculateMrqAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("RECALCULATE_FOR"), DataModel.
			getDefault().getCaption("MRT")), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The selection is read when the action fires. A single row goes through the active
			// row in the worker.
			int[] selectedRows = listTable.getSelectedRows();
			final long[] internalRows = selectedRows.length > 1 ?
					new long[selectedRows.length] : null;
			// Dataset events stay off from here until the worker's cleaner runs, so the list does
			// not repaint while the worker moves the cursor.
			if (internalRows != null) {
				masterDataSet.enableDataSetEvents(false);
				boolean orgValue = masterLoading;
				masterLoading = true;
				try {
					for (int i = 0; i < internalRows.length; i++) {
						masterDataSet.goToRow(selectedRows[i]);
						internalRows[i] = masterDataSet.getInternalRow();
					}
				}
				finally {
					// masterLoading is restored here, but dataset events stay off until the
					// cleaner.
					masterLoading = orgValue;
				}
			}

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// The material requirement service is called directly, not through
					// ManufactureOrder.
					MaterialRequirement mrp =
							new RMIProxy(Consumer.getDefaultConsumer().
										 getSession())
							.newStub(MaterialRequirement.class);
					VariantHolder errorsHolder =
							new VariantHolder();
					if (internalRows != null) {
						boolean orgValue = masterLoading;
						masterLoading = true;
						try {
							for (int i = 0;
									i < internalRows.length; i++) {
								masterDataSet.goToInternalRow(internalRows[i]);
								// Each order is recalculated by document type MFO, owner unit and
								// order number. The first failure stops the remaining orders with
								// the server's message.
								if (!mrp.recalculateMrqByRelDoc("MFO",
														masterDataSet
														.getBigDecimal("UNIT_ID"),
														masterDataSet.getString("MFO_NUM"),
														errorsHolder)) {
									throw new Exception((String)
											errorsHolder.value);
								}
							}
						}
						finally {
							masterLoading = orgValue;
						}
					}
					else if (!mrp.recalculateMrqByRelDoc("MFO",
				                                       masterDataSet
				                                       .getBigDecimal(
															   "UNIT_ID"),
				                                       masterDataSet.getString(
															   "MFO_NUM"),
														errorsHolder)) {
						throw new Exception((String)
				                        errorsHolder.value);
					}
					return null;
				}
			});
			// On success, the status is refreshed and a done message from the bundle is shown.
			// Unlike runOperation, no order is reloaded.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object value) {
					worker.setHook(null);
					showStatus();
					JOptionPane.showMessageDialog(ManufactureOrderFrame.this,
												  bundle.getString("MSG_DONE"));
				}
			});
			// Only the multi-row path turned events off, so only that path turns them back on.
			worker.setCleaner(new WireWorker.Cleaner() {
				public void clean() {
					if (internalRows != null) {
						masterDataSet.enableDataSetEvents(true);
					}
				}
			});
			worker.start();
		}
	}

}
