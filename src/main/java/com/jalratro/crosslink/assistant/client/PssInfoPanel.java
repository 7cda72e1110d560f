package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.intf.PssInfo;
import com.jalratro.crosslink.logistics.document.intf.MonitoredWarehouse;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.EventDelayer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Panel that shows purchase, sales, retail and stock totals for one product or product class
 * across the selected units, plus an optional detail table. The toolbar it lives in can float, so
 * visibility and sizing follow the toolbar's window.
 */
@SuppressWarnings("unchecked")
public class PssInfoPanel extends JPanel {
    private JPanel bodyPanel;
    private JPanel detailPanel;
    private JdbTable dataTable;
    private TableScrollPane tableScrollPane;
    private JToolBar toolBar;
    private JLabel cmtdValueLabel;
    private JLabel bkdValueLabel;
    private JLabel inTranValueLabel;
    private JLabel expdValueLabel;
    private JLabel stkValueLabel;
    private JLabel salesValueLabel;
    private JLabel retailValueLabel;
    private JLabel marketValueLabel;
    private JLabel purchValueLabel;
    private JLabel acblValueLabel;
    private JComboBox unitCombo;
    private JLabel cmtdCaptionLabel;
    private JLabel bkdCaptionLabel;
    private JLabel inTranCaptionLabel;
    private JLabel expdCaptionLabel;
    private JLabel stkCaptionLabel;
    private JLabel acblCaptionLabel;
    private JLabel salesCaptionLabel;
    private JLabel retailCaptionLabel;
    private JLabel marketCaptionLabel;
    private JLabel purchCaptionLabel;
    private JLabel unitLabel;
    private JPanel summaryPanel;
    /**
     * Flat detail view: one row per result record, with one column for each of the ten quantity
     * types. It is used whenever expandedField is neither SPEC nor UNIT.
     */
    private StorageDataSet detailDataSet;
    /**
     * Unpivoted rows built by fillDetailSet, one per result record and visible quantity type, each
     * carrying a single QTY value. It is the source that expandableDataSet pivots.
     */
    private StorageDataSet qtyDataSet;
    /**
     * Pivot over qtyDataSet, used only when expandedField is SPEC or UNIT. Its expanded key and
     * column captions are set up in applyVisibility.
     */
    private TdDataSet expandableDataSet;
    /**
     * Lookup rows for the SPEC_NUM and SPEC_NAME pick lists of both detail sets. The query
     * processor loads it from SpecHelper when it is closed or empty.
     */
    private StorageDataSet specDataSet;
    /**
     * Lookup from a prefixed quantity key, such as "0.PU_QTY", to the caption shown in the
     * QTY_NAME column of qtyDataSet. It is filled by the query processor.
     */
    private StorageDataSet qtyTypeDataSet;
    private JPanel northPanel;
    private JPanel optionPanel;
    private JButton optionButton;
    private JPanel unitPanel;
    private JPopupMenu optionMenu;
    private JPanel purchPanel;
    private JPanel salesPanel;
    private JPanel retailPanel;
    private JPanel marketPanel;
    private JPanel stkPanel;
    private JPanel expdPanel;
    private JPanel inTranPanel;
    private JPanel bkdPanel;
    private JPanel cmtdPanel;
    private JPanel acblPanel;
    private JPanel fillerPanel;

    /**
     * Built by the field initializer, which runs before the constructor body, so it already exists
     * when initComponents adds it to optionMenu.
     */
    private final PssConfigPanel configPanel = new PssConfigPanel();
    /**
     * Guards UnitComboItemListener. It is true only while initComponents runs inside the
     * constructor.
     */
    private boolean initializing = false;
    /**
     * Remote stub, created on the first query and set back to null after any failed call so that
     * the next query creates a new one.
     */
    private PssInfo remotePssInfo = null;
    /**
     * Last successful query result. applyVisibility reloads a closed detail set from it, so a view
     * change shows data without a new remote call.
     */
    private RecordSet queryResult = null;

    /**
     * Parallel to unitIds: entry i holds the UNIT_TYPE that unitScope records for unitIds[i], such
     * as "CM" or "WH". Both arrays are null together when no unit is selected.
     */
    private String[] unitTypes;
    /**
     * Selected units sent as UNIT_ID. They are set by setUnitIds, by the unit combo and by the
     * option popup, and must all appear in unitScope.
     */
    private BigDecimal[] unitIds;

    /**
     * Visibility flags for the ten quantity types. By default the four transaction types are
     * hidden and the six stock types are shown. UI_PSS_INFO and the option popup override them.
     */
    private boolean purchQtyVisible = false;
    private boolean salesQtyVisible = false;
    private boolean retailQtyVisible = false;
    private boolean marketQtyVisible = false;
    private boolean stkOnHandVisible = true;
    private boolean expdVisible = true;
    private boolean inTranVisible = true;
    private boolean bkdVisible = true;
    private boolean cmtdVisible = true;
    private boolean acblVisible = true;
    /**
     * Sent as DAYS in both the query criteria and the transaction dialog criteria. setDays rejects
     * negative values.
     */
    private int days = 7;
    private boolean summaryVisible = true;
    private boolean detailVisible = false;
    /**
     * "SPEC" or "UNIT", in any letter case, selects the matching pivot. Any other value, including
     * this default, selects the flat detailDataSet view.
     */
    private String expandedField = "QTY_TYPE";
    /**
     * When false, the unit combo panel stays hidden, so units can only be chosen through
     * setUnitIds or the option popup.
     */
    private boolean unitSingleSelectable = true;
    /**
     * Delay handed to the EventDelayer. It is 300 ms unless UI_PSS_INFO sets DELAY.
     */
    private int delayMillis = 300;

    /**
     * Product keys of the current query. They are replaced only by sendEvent with a non-null map
     * and are reused by every later query and by the transaction dialog.
     */
    private BigDecimal prodClsId;
    private BigDecimal prodId;
    private BigDecimal colorId;
    private String edition;

    private EventDelayer eventDelayer;

    /**
     * Unit array the UNIT pivot was last built for. applyVisibility compares it by reference with
     * unitIds to decide whether to rebuild the columns.
     */
    private BigDecimal[] lastUnitIds;

    /**
     * Field layout of unitScope. Every record added by addCompany and addWarehouses must fill
     * these six fields.
     */
    private static RecordFormat unitRecordFormat = new RecordFormat("@");

    static {
        // The rest of the class reads these fields as UNIT_ID, UNIT_CODE, UNIT_NAME, OWNER_ID,
        // UNIT_NUM and UNIT_TYPE, so renaming one here breaks those lookups.
        unitRecordFormat.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_ID"));
        unitRecordFormat
                .appendField(new RecordFieldFormat("SYS_UNIT.UNIT_CODE"));
        unitRecordFormat
                .appendField(new RecordFieldFormat("SYS_UNIT.UNIT_NAME"));
        unitRecordFormat.appendField(new RecordFieldFormat(
                "SYS_UNIT_OWNER.OWNER_ID"));
        unitRecordFormat
                .appendField(new RecordFieldFormat("SYS_UNIT_OWNER.UNIT_NUM"));
        unitRecordFormat.appendField(new RecordFieldFormat(
                "SYS_UNIT_CLSF.UNIT_TYPE"));
    }

    /**
     * Units that can be chosen, each either a company with UNIT_TYPE "CM" or a warehouse with
     * "WH". Every add method checks UNIT_ID with locate before appending, so those methods add no
     * duplicates.
     */
    private RecordSet unitScope;
    /**
     * Name of the hierarchy relation between the session owner and other units. addCompany caches
     * it, setUnitHierarchy presets it, and the non-own-owner branch of addWarehouses reads it.
     */
    private String unitHierarchy;
    /**
     * "+" separated description of a unit's display text, read by refreshUnitScope for combo items
     * and by applyVisibility for UNIT pivot headers.
     */
    private String unitDisplayContent;
    private String uiSettings;

    /**
     * Up to four decimals and no grouping separator, so 12.50000 shows as "12.5" and 1234567 as
     * "1234567".
     */
    private static DecimalFormat numberFormat = new DecimalFormat(
            "##############0.####");

    /**
     * Maps each bare quantity key to its index-prefixed form, for example PU_QTY to "0.PU_QTY" and
     * QTY_ACBL to "9.QTY_ACBL".
     */
    private static HashMap<String, String> qtyTypeCaptions = new HashMap();

    static {
        // The order of this array fixes the index prefix of each caption, so changing the order
        // changes every QTY_TYPE value.
        String[] qtyTypeKeys = {"PU_QTY", "SL_QTY", "RT_QTY", "MKT_QTY",
                "STK_ON_HAND", "QTY_EXPD", "QTY_IN_TRAN", "QTY_BKD",
                "QTY_CMTD", "QTY_ACBL"};

        for (int i = 0; i < qtyTypeKeys.length; i++) {
            String qtyTypeKey = qtyTypeKeys[i];

            // Each key is prefixed with its index so QTY_TYPE values sort in display order, for
            // example "0.PU_QTY" and "4.STK_ON_HAND". These strings are what go into the QTY_TYPE
            // columns, not the bare keys.
            qtyTypeCaptions.put(qtyTypeKey, new StringBuilder(String.valueOf(i)).append(".").append(qtyTypeKey)
                                                                                                                                                           .toString());
        }
    }

    public PssInfoPanel() {
        this.setBounds(0, 0, 1000, 300);

        // Stays true while the components are built, so UnitComboItemListener ignores the item
        // events that combo setup fires.
        this.initializing = true;

        try {
            // initComponents creates every data set and component, including expandableDataSet and
            // qtyDataSet, so the set-up that follows depends on it having run first.
            initComponents();
        } finally {
            this.initializing = false;
        }

        // expandableDataSet
        this.expandableDataSet.setDataSet(this.qtyDataSet);
        // Each "A=B;C" entry keys the pivot on A and carries B and C along. The expanded key is
        // chosen later by setExpandedKeyName (SPEC_NUM or UNIT_NUM), and its values become
        // columns.
        this.expandableDataSet.setKeyColumns(new String[] {
                "UNIT_NUM=UNIT_ID;UNIT_NAME", "QTY_TYPE=QTY_NAME",
                "SPEC_GRP_ID", "SPEC_NUM=SPEC_ID;SPEC_NAME" });
        // QTY is the only value column, so every pivoted cell holds one quantity.
        this.expandableDataSet.setValueColumns(new String[] { "QTY=#S" });
        // Of the two value columns declared above, only QTY is enabled.
        this.expandableDataSet.setEnabledValueColumns(new String[] { "QTY" });

        // unitScope
        this.unitScope = new RecordSet(this.unitRecordFormat);

        // In a GUI builder Beans.isDesignTime() is true, so no system parameter is read there and
        // the panel falls back to its defaults.
        if (!Beans.isDesignTime()) {
            this.unitDisplayContent = SysParameterHelper
                    .getValue("PSS_UNIT_DISPLAY_CONTENT");
        } else {
            this.unitDisplayContent = "";
        }

        // An empty or unset parameter falls back to showing the unit number only.
        if (this.unitDisplayContent.length() == 0) {
            this.unitDisplayContent = "UNIT_NUM";
        }

        if (!Beans.isDesignTime()) {
            // An unset or empty UI_PSS_INFO leaves every default in place, since the parsing below
            // then finds no pair.
            this.uiSettings = SysParameterHelper.getValue("UI_PSS_INFO");
        } else {
            this.uiSettings = "";
        }

        // UI_PSS_INFO is a list of "KEY=VALUE" pairs split on ';', for example
        // "PU_QTY=...;DAYS=14". A part without '=' is skipped, and "A=B=C" keeps only B.
        String[] parts = this.uiSettings.split(";");
        HashMap uiSettingsMap = new HashMap();

        // An empty settings string splits into one empty part, which has no '=' and is skipped, so
        // all defaults stay.
        for (String part : parts) {
            String[] pair = part.split("=");

            // "KEY=" also splits into a single element, because split drops trailing empty
            // strings, so a key with an empty value is ignored.
            if (pair.length >= 2) {
                uiSettingsMap.put(pair[0], pair[1]);
            }
        }

        // Each flag below keeps its field default unless its key is present. The value is turned
        // into a boolean by BoolStr.
        String purchQtyStr = (String) uiSettingsMap.get("PU_QTY");

        if (purchQtyStr != null) {
            this.purchQtyVisible = BoolStr.getBoolean(purchQtyStr).booleanValue();
        }

        String salesQtyStr = (String) uiSettingsMap.get("SL_QTY");

        if (salesQtyStr != null) {
            this.salesQtyVisible = BoolStr.getBoolean(salesQtyStr)
                                                                                                                                                     .booleanValue();
        }

        String retailQtyStr = (String) uiSettingsMap.get("RT_QTY");

        if (retailQtyStr != null) {
            this.retailQtyVisible = BoolStr.getBoolean(retailQtyStr)
                                                                                                                                                       .booleanValue();
        }

        String marketQtyStr = (String) uiSettingsMap.get("MKT_QTY");

        if (marketQtyStr != null) {
            this.marketQtyVisible = BoolStr.getBoolean(marketQtyStr)
                                                                                                                                                         .booleanValue();
        }

        String stkOnHandQtyStr = (String) uiSettingsMap.get("STK_ON_HAND");

        if (stkOnHandQtyStr != null) {
            this.stkOnHandVisible = BoolStr.getBoolean(stkOnHandQtyStr)
                                                                                                                                                            .booleanValue();
        }

        String qtyExpdStr = (String) uiSettingsMap.get("QTY_EXPD");

        if (qtyExpdStr != null) {
            this.expdVisible = BoolStr.getBoolean(qtyExpdStr).booleanValue();
        }

        String qtyInTranStr = (String) uiSettingsMap.get("QTY_IN_TRAN");

        if (qtyInTranStr != null) {
            this.inTranVisible = BoolStr.getBoolean(qtyInTranStr).booleanValue();
        }

        String qtyBkdStr = (String) uiSettingsMap.get("QTY_BKD");

        if (qtyBkdStr != null) {
            this.bkdVisible = BoolStr.getBoolean(qtyBkdStr).booleanValue();
        }

        String qtyCmtdStr = (String) uiSettingsMap.get("QTY_CMTD");

        if (qtyCmtdStr != null) {
            this.cmtdVisible = BoolStr.getBoolean(qtyCmtdStr).booleanValue();
        }

        String qtyAcblStr = (String) uiSettingsMap.get("QTY_ACBL");

        if (qtyAcblStr != null) {
            this.acblVisible = BoolStr.getBoolean(qtyAcblStr).booleanValue();
        }

        String daysStr = (String) uiSettingsMap.get("DAYS");

        // A DAYS value that is not an integer is ignored and the default of 7 stays.
        if (daysStr != null) {
            try {
                this.days = Integer.parseInt(daysStr);
            } catch (NumberFormatException exception) {
            }
        }

        // The value is taken as written, so only SPEC or UNIT, in any case, switches the detail
        // table to a pivot.
        String expandedFieldStr = (String) uiSettingsMap.get("EXPANDED_FIELD");

        if (expandedFieldStr != null) {
            this.expandedField = expandedFieldStr;
        }

        // Read here and applied by applyVisibility to the unit combo panel.
        String unitSingleSelectStr = (String) uiSettingsMap.get("UNIT_SGL_SEL");

        if (unitSingleSelectStr != null) {
            this.unitSingleSelectable = BoolStr.getBoolean(
                    unitSingleSelectStr).booleanValue();
        }

        String delayStr = (String) uiSettingsMap.get("DELAY");

        // The 100 ms floor applies only when DELAY is present. "DELAY=50" becomes 100, and a
        // non-numeric DELAY leaves 300 unchanged, which already meets the floor.
        if (delayStr != null) {
            try {
                this.delayMillis = Integer.parseInt(delayStr);
            } catch (NumberFormatException exception1) {
            }

            if (this.delayMillis < 100) {
                this.delayMillis = 100;
            }
        }

        // Needs every flag read above, so it must come after the parsing and before the first
        // query.
        applyVisibility();

        // Queries are coalesced: only the criteria from the last postEvent within delayMillis
        // reach process, so rapid selection changes cause one remote call.
        this.eventDelayer = new EventDelayer(10000, this.delayMillis,
                new EventDelayer.Processor() {
                    // Receives the criteria map built by sendEvent. ret and msg are out-parameters
                    // filled by the remote list call.
                    public void process(Object criteria) {
                        VariantHolder ret = new VariantHolder();
                        VariantHolder msg = new VariantHolder();

                        // Spec lookup data is loaded lazily on the first query and reloaded
                        // whenever the set is closed or empty. The SPEC pick lists read from it.
                        if (!PssInfoPanel.this.specDataSet.isOpen()
                                || (PssInfoPanel.this.specDataSet.getRowCount() == 0)) {
                            DataSetHelper.loadFromRecordSet(
                                    PssInfoPanel.this.specDataSet,
                                    SpecHelper.getRecordSet());
                        }

                        // The quantity-type lookup is filled only once. Each row pairs the
                        // prefixed type key with the caption of the matching detailDataSet column.
                        if (!PssInfoPanel.this.qtyTypeDataSet.isOpen()
                                || (PssInfoPanel.this.qtyTypeDataSet
                                .getRowCount() == 0)) {
                            // The set may be open yet empty, so it is opened only when closed and
                            // then filled in both cases.
                            if (!PssInfoPanel.this.qtyTypeDataSet.isOpen()) {
                                PssInfoPanel.this.qtyTypeDataSet.open();
                            }

                            // Row order follows HashMap iteration. It does not matter, because the
                            // pick list looks rows up by QTY_TYPE.
                            for (String qtyTypeKey : PssInfoPanel.qtyTypeCaptions
                                    .keySet()) {
                                PssInfoPanel.this.qtyTypeDataSet
                                        .insertRow(false);
                                PssInfoPanel.this.qtyTypeDataSet
                                        .setString("QTY_TYPE",
                                                PssInfoPanel.qtyTypeCaptions
                                                        .get(qtyTypeKey));
                                // The caption is read from the detailDataSet column named after
                                // the bare key, so each of the ten keys must have a column of the
                                // same name.
                                PssInfoPanel.this.qtyTypeDataSet
                                        .setString(
                                                "QTY_NAME",
                                                PssInfoPanel.this.detailDataSet
                                                        .getColumn(
                                                                qtyTypeKey)
                                                        .getCaption());
                                PssInfoPanel.this.qtyTypeDataSet.post();
                            }
                        }

                        // The out-parameter starts as an empty RecordSet, which the remote call
                        // fills.
                        ret.value = new RecordSet();

                        // The stub is created lazily and dropped on any failure below, so the next
                        // query builds a fresh one.
                        if (PssInfoPanel.this.remotePssInfo == null) {
                            PssInfoPanel.this.remotePssInfo = new RMIProxy(
                                    Consumer.getDefaultConsumer().getSession())
                                    .newStub(PssInfo.class);
                        }

                        try {
                            if (!PssInfoPanel.this.remotePssInfo.list(criteria,
                                    ret, msg)) {
                                // A false return is turned into an exception so it takes the same
                                // path as a transport error.
                                throw new Exception((String) msg.value);
                            }
                        } catch (Exception exception) {
                            // On failure the previous summary and detail stay on screen. Nothing
                            // is cleared.
                            PssInfoPanel.this.remotePssInfo = null;

                            return;
                        }

                        // queryResult is kept so applyVisibility can refill a data set later
                        // without running the query again.
                        PssInfoPanel.this.queryResult = ((RecordSet) ret.value);

                        // Everything that touches data sets and labels runs on the event dispatch
                        // thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // Both detail sets are emptied and every label reset to "#" before
                                // the new values go in, so hidden labels keep the placeholder.
                                PssInfoPanel.this.clearSummaryValues();

                                // With any expandedField other than SPEC or UNIT the table shows
                                // one flat row per result record. SPEC and UNIT use the pivoted
                                // expandableDataSet instead.
                                if ((!PssInfoPanel.this.expandedField
                                        .equalsIgnoreCase("SPEC"))
                                        && (!PssInfoPanel.this.expandedField
                                        .equalsIgnoreCase("UNIT"))) {
                                    // qtyDataSet is closed in the flat view, so if the view later
                                    // switches to a pivot, applyVisibility sees it closed and
                                    // rebuilds it from queryResult.
                                    PssInfoPanel.this.qtyDataSet.close();
                                    // detailDataSet may have been closed by the pivot branch on an
                                    // earlier result, so it is opened before loading.
                                    PssInfoPanel.this.detailDataSet.open();
                                    DataSetHelper
                                            .loadFromRecordSet(
                                                    PssInfoPanel.this.detailDataSet,
                                                    PssInfoPanel.this.queryResult);

                                    // The table is rebound only when it currently shows another
                                    // data set.
                                    if (PssInfoPanel.this.dataTable
                                            .getDataSet() != PssInfoPanel.this.detailDataSet) {
                                        PssInfoPanel.this.dataTable
                                                .setDataSet(PssInfoPanel.this.detailDataSet);
                                    }
                                } else {
                                    // Closing detailDataSet lets applyVisibility reload it from
                                    // queryResult if the view switches back to flat.
                                    PssInfoPanel.this.detailDataSet.close();

                                    // Rebuilds qtyDataSet from the result. fillDetailSet
                                    // reattaches expandableDataSet when done, so the pivot
                                    // reflects the new rows.
                                    PssInfoPanel.this
                                            .fillDetailSet(PssInfoPanel.this.queryResult);

                                    if (PssInfoPanel.this.dataTable
                                            .getDataSet() != PssInfoPanel.this.expandableDataSet) {
                                        PssInfoPanel.this.dataTable
                                                .setDataSet(PssInfoPanel.this.expandableDataSet);
                                    }
                                }

                                // Moves to the first row only when the detail table is shown and
                                // has an open data set.
                                if ((PssInfoPanel.this.detailPanel.isVisible()) && (PssInfoPanel.this.dataTable
                                        .getDataSet() != null) && (PssInfoPanel.this.dataTable
                                        .getDataSet().isOpen())) {
                                    PssInfoPanel.this.dataTable.getDataSet()
                                            .first();
                                }

                                // Totals start at zero, so a result with no records shows "0" in
                                // each updated label, not "#".
                                BigDecimal totalPurchaseQty = BigDecimal.ZERO;
                                BigDecimal totalSalesQty = BigDecimal.ZERO;
                                BigDecimal totalRetailQty = BigDecimal.ZERO;
                                BigDecimal totalMarketQty = BigDecimal.ZERO;
                                BigDecimal totalStkOnHand = BigDecimal.ZERO;
                                BigDecimal totalQtyExpd = BigDecimal.ZERO;
                                BigDecimal totalQtyInTran = BigDecimal.ZERO;
                                BigDecimal totalQtyBkd = BigDecimal.ZERO;
                                BigDecimal totalQtyCmtd = BigDecimal.ZERO;
                                BigDecimal totalQtyAcbl = BigDecimal.ZERO;
                                // Summary totals are summed on the client from the raw records,
                                // not read from the detail data sets.
                                int recordCount = PssInfoPanel.this.queryResult
                                        .recordCount();

                                // Each record adds its value to the running totals. Two records
                                // with PU_QTY 2.5 and 10 give 12.5, which numberFormat shows as
                                // "12.5".
                                for (int i = 0; i < recordCount; i++) {
                                    Record record = PssInfoPanel.this.queryResult
                                            .getRecord(i);

                                    // A type's field is read only when its flag is set, so a
                                    // hidden type adds nothing.
                                    if (PssInfoPanel.this.purchQtyVisible) {
                                        totalPurchaseQty = totalPurchaseQty
                                                .add(record.getField("PU_QTY")
                                                        .getNumber());
                                    }

                                    if (PssInfoPanel.this.salesQtyVisible) {
                                        totalSalesQty = totalSalesQty
                                                .add(record.getField("SL_QTY")
                                                        .getNumber());
                                    }

                                    if (PssInfoPanel.this.retailQtyVisible) {
                                        totalRetailQty = totalRetailQty
                                                .add(record.getField("RT_QTY")
                                                        .getNumber());
                                    }

                                    if (PssInfoPanel.this.marketQtyVisible) {
                                        totalMarketQty = totalMarketQty
                                                .add(record.getField("MKT_QTY")
                                                        .getNumber());
                                    }

                                    // The six stock quantities are summed together as a group. If
                                    // any one of them is visible, all six labels are updated, and
                                    // applyVisibility hides the panels that are not wanted.
                                    if ((PssInfoPanel.this.stkOnHandVisible)
                                            || (PssInfoPanel.this.expdVisible)
                                            || (PssInfoPanel.this.inTranVisible)
                                            || (PssInfoPanel.this.bkdVisible)
                                            || (PssInfoPanel.this.cmtdVisible)
                                            || (PssInfoPanel.this.acblVisible)) {
                                        totalStkOnHand = totalStkOnHand
                                                .add(record.getField(
                                                        "STK_ON_HAND")
                                                        .getNumber());
                                        totalQtyExpd = totalQtyExpd
                                                .add(record.getField("QTY_EXPD")
                                                        .getNumber());
                                        totalQtyInTran = totalQtyInTran
                                                .add(record.getField(
                                                        "QTY_IN_TRAN")
                                                        .getNumber());
                                        totalQtyBkd = totalQtyBkd.add(record
                                                .getField("QTY_BKD").getNumber());
                                        totalQtyCmtd = totalQtyCmtd.add(record
                                                .getField("QTY_CMTD").getNumber());
                                        totalQtyAcbl = totalQtyAcbl.add(record
                                                .getField("QTY_ACBL").getNumber());
                                    }
                                }

                                // Labels of hidden transaction types are not written and keep the
                                // "#" that clearSummaryValues set.
                                if (PssInfoPanel.this.purchQtyVisible) {
                                    PssInfoPanel.this.purchValueLabel
                                            .setText(PssInfoPanel.numberFormat
                                                    .format(totalPurchaseQty));
                                }

                                if (PssInfoPanel.this.salesQtyVisible) {
                                    PssInfoPanel.this.salesValueLabel
                                            .setText(PssInfoPanel.numberFormat
                                                    .format(totalSalesQty));
                                }

                                if (PssInfoPanel.this.retailQtyVisible) {
                                    PssInfoPanel.this.retailValueLabel
                                            .setText(PssInfoPanel.numberFormat
                                                    .format(totalRetailQty));
                                }

                                if (PssInfoPanel.this.marketQtyVisible) {
                                    PssInfoPanel.this.marketValueLabel
                                            .setText(PssInfoPanel.numberFormat
                                                    .format(totalMarketQty));
                                }

                                if ((PssInfoPanel.this.stkOnHandVisible)
                                        || (PssInfoPanel.this.expdVisible)
                                        || (PssInfoPanel.this.inTranVisible)
                                        || (PssInfoPanel.this.bkdVisible)
                                        || (PssInfoPanel.this.cmtdVisible)
                                        || (PssInfoPanel.this.acblVisible)) {
                                    // All six stock labels are written as a group, even those
                                    // whose panels are hidden.
                                    PssInfoPanel.this.stkValueLabel
                                            .setText(PssInfoPanel.numberFormat
                                                    .format(totalStkOnHand));
                                    PssInfoPanel.this.expdValueLabel
                                            .setText(PssInfoPanel.numberFormat
                                                    .format(totalQtyExpd));
                                    PssInfoPanel.this.inTranValueLabel
                                            .setText(PssInfoPanel.numberFormat
                                                    .format(totalQtyInTran));
                                    PssInfoPanel.this.bkdValueLabel
                                            .setText(PssInfoPanel.numberFormat
                                                    .format(totalQtyBkd));
                                    PssInfoPanel.this.cmtdValueLabel
                                            .setText(PssInfoPanel.numberFormat
                                                    .format(totalQtyCmtd));
                                    PssInfoPanel.this.acblValueLabel
                                            .setText(PssInfoPanel.numberFormat
                                                    .format(totalQtyAcbl));
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Applies the current flags to panels and columns and rebinds the detail table. It must run
     * after any change to a visibility flag, expandedField or unitIds.
     */
    private void applyVisibility() {
        // When the summary is hidden the ten quantity panels keep their last visibility; the next
        // call with summaryVisible true sets them again.
        this.summaryPanel.setVisible(this.summaryVisible);

        if (this.summaryVisible) {
            this.purchPanel.setVisible(this.purchQtyVisible);
            this.salesPanel.setVisible(this.salesQtyVisible);
            this.retailPanel.setVisible(this.retailQtyVisible);
            this.marketPanel.setVisible(this.marketQtyVisible);
            this.stkPanel.setVisible(this.stkOnHandVisible);
            this.expdPanel.setVisible(this.expdVisible);
            this.inTranPanel.setVisible(this.inTranVisible);
            this.bkdPanel.setVisible(this.bkdVisible);
            this.cmtdPanel.setVisible(this.cmtdVisible);
            this.acblPanel.setVisible(this.acblVisible);
        }

        // When the detail panel is hidden, the data sets and table binding are left as they are
        // until it is shown again.
        this.detailPanel.setVisible(this.detailVisible);

        if (this.detailVisible) {
            // Unit columns are shown only when more than one unit is selected.
            boolean multiUnit = (this.unitIds != null)
                    && (this.unitIds.length > 1);
            // Counts the visible quantity types. The type-name column is needed only when more
            // than one type is shown, for example purchase plus stock gives 2.
            boolean multiQty = ((this.purchQtyVisible ? 1 : 0)
                    + (this.salesQtyVisible ? 1 : 0)
                    + (this.retailQtyVisible ? 1 : 0)
                    + (this.marketQtyVisible ? 1 : 0)
                    + (this.stkOnHandVisible ? 1 : 0)
                    + (this.expdVisible ? 1 : 0)
                    + (this.inTranVisible ? 1 : 0)
                    + (this.bkdVisible ? 1 : 0)
                    + (this.cmtdVisible ? 1 : 0) + (this.acblVisible ? 1 : 0)) > 1;
            // Spec names are shown only when no single product is selected, that is, when a
            // product class is queried.
            boolean noProduct = this.prodId == null;

            // Pivot branch. Column visibility is set on qtyDataSet, the source that
            // expandableDataSet pivots.
            if ((this.expandedField.equalsIgnoreCase("SPEC"))
                    || (this.expandedField.equalsIgnoreCase("UNIT"))) {
                // For example, with unitIds holding two ids the unit number and name columns
                // appear. With one id or none they are hidden.
                this.qtyDataSet.getColumn("UNIT_NUM").setVisible(
                        multiUnit ? 1 : 0);
                this.qtyDataSet.getColumn("UNIT_NAME").setVisible(
                        multiUnit ? 1 : 0);
                this.qtyDataSet.getColumn("QTY_NAME").setVisible(
                        multiQty ? 1 : 0);
                this.qtyDataSet.getColumn("SPEC_NAME").setVisible(
                        noProduct ? 1 : 0);
                // The table is detached before expandableDataSet closes, so the table is never
                // bound to a closed set.
                this.dataTable.setDataSet(null);
                // Closing lets the expanded key and captions below be changed before the set is
                // opened again.
                this.expandableDataSet.close();

                // Refills the quantity rows from the cached result when the view changed without a
                // new query.
                if ((this.queryResult != null) && (!this.qtyDataSet.isOpen())) {
                    fillDetailSet(this.queryResult);
                }

                // Current expanded key, which is null before any pivot has been set up. It tells
                // the code below whether the pivot must be rebuilt.
                String name = this.expandableDataSet.getExpandedKeyName();

                if (this.expandedField.equalsIgnoreCase("SPEC")) {
                    // The spec header set-up runs only when switching to the SPEC key, so repeated
                    // calls keep the current pivot.
                    if ((name == null) || (!name.equals("SPEC_NUM"))) {
                        this.dataTable
                                .setMultiLineHeaderMode(JdbTable.MultiLineHeaderMode.filling);
                        this.dataTable.setHeaderFixedLineCount(0);
                        this.dataTable.setHeaderGroupMap(SpecHelper
                                .getSpecGroupMap());
                        this.dataTable.setHeaderGroupColumnName("SPEC_GRP_ID");

                        // The spec columns come from SpecHelper, so they do not depend on which
                        // units are selected.
                        this.expandableDataSet
                                .setExpandedKeyValues(SpecHelper.getSpecValues());

                        // The captions are cloned because the loop below rewrites them, and the
                        // shared map from SpecHelper must stay unchanged.
                        HashMap map = (HashMap) SpecHelper.getSpecCaptions()
                                                                                                                                                                                  .clone();
                        // Number of header lines; the caption loop below cuts each caption down to
                        // its last lines.
                        int specHeaderFixedLineCount = SpecHelper
                                .getSpecHeaderFixedLineCount();
                        // Caption lines are split on the platform line separator, so a caption
                        // with no such separator is kept whole.
                        String sep = System.getProperty("line.separator");

                        // Keeps only the last lines of each spec caption. The loop drops (count -
                        // 1) leading lines. With a fixed line count of 3, "A\nB\nC" becomes "C",
                        // and a count of 1 or less keeps the caption whole.
                        for (Variant v : (Set<Variant>) map.keySet()) {
                            String caption = (String) map.get(v);
                            int found = -1;

                            // When no separator is left, indexOf returns -1 and the caption stays
                            // as it is for the remaining passes.
                            for (int i = 0; i < specHeaderFixedLineCount - 1; i++) {
                                found = caption.indexOf(sep);

                                if (found >= 0) {
                                    caption = caption.substring(found
                                            + sep.length());
                                }
                            }

                            map.put(v, caption);
                        }

                        this.expandableDataSet.setExpandedKeyCaptions(map);
                        this.expandableDataSet
                                .setDefaultExpandedKeyValue(SpecHelper
                                        .getDefaultSpecNumber());
                        // The key name is set last, after the values, captions and default, as in
                        // the UNIT branch.
                        this.expandableDataSet.setExpandedKeyName("SPEC_NUM");
                    }
                } else if (this.expandedField.equalsIgnoreCase("UNIT")) {
                    // Also rebuilds when the unit array is a different object from last time. This
                    // is an identity comparison, so refilling the same array in place would not
                    // trigger a rebuild.
                    if ((name == null) || (!name.equals("UNIT_NUM"))
                            || (this.unitIds != this.lastUnitIds)) {
                        // The header settings made for the spec pivot are undone here: no header
                        // grouping and no spec group column.
                        this.dataTable
                                .setMultiLineHeaderMode(JdbTable.MultiLineHeaderMode.fixed);
                        this.dataTable.setHeaderFixedLineCount(-1);
                        this.dataTable.setHeaderGroupMap(null);
                        this.dataTable.setHeaderGroupColumnName(null);

                        // Same "+" separated format as refreshUnitScope. Here only the field names
                        // count and quoted literals are ignored. Fields are joined with line
                        // breaks into a multi-line column header, for example "UNIT_NUM+UNIT_NAME"
                        // gives two header lines.
                        String[] parts = this.unitDisplayContent.split("\\+");

                        String sep = System.getProperty("line.separator");
                        // unitNums follows the order of unitIds, and map holds one header caption
                        // for each unit number.
                        ArrayList unitNums = new ArrayList();
                        HashMap map = new HashMap();

                        if (this.unitIds != null) {
                            for (BigDecimal unitId : this.unitIds) {
                                // Each selected id is looked up in unitScope to find its unit
                                // number and display fields.
                                int idx = this.unitScope.locate(0, "UNIT_ID",
                                        unitId, 0);

                                // Units missing from unitScope get no column.
                                if (idx >= 0) {
                                    // Keys are Variant strings of UNIT_NUM, the column named by
                                    // the UNIT_NUM pivot key.
                                    Variant unitNum = new Variant();

                                    unitNum.setString(this.unitScope
                                            .getRecord(idx).getField("UNIT_NUM")
                                            .getString());
                                    unitNums.add(unitNum);

                                    String caption = "";

                                    // For example, "UNIT_NUM+' '+UNIT_NAME" yields the unit number
                                    // and name on two lines, because the quoted space is not a
                                    // field name and is skipped.
                                    for (int i = 0; i < parts.length; i++) {
                                        String part = parts[i].trim();

                                        if ((part.equalsIgnoreCase("UNIT_CODE"))
                                                || (part.equalsIgnoreCase("UNIT_NUM"))
                                                || (part.equalsIgnoreCase("UNIT_NAME"))) {
                                            // A line separator goes only between fields, so a
                                            // single field gives a one-line caption.
                                            if (caption.length() > 0) {
                                                caption = new StringBuilder(
                                                        String.valueOf(caption))
                                                        .append(sep)
                                                        .toString();
                                            }

                                            caption = new StringBuilder(
                                                    String.valueOf(caption))
                                                    .append(this.unitScope
                                                            .getRecord(idx)
                                                            .getField(part)
                                                            .getString())
                                                    .toString();
                                        }
                                    }

                                    map.put(unitNum, caption);
                                }
                            }
                        }

                        // Stored after the columns are built, so the next call rebuilds only when
                        // a different array object is set.
                        this.lastUnitIds = this.unitIds;

                        this.expandableDataSet.setExpandedKeyValues(unitNums);
                        this.expandableDataSet.setExpandedKeyCaptions(map);
                        // The UNIT pivot has no default expanded value, while the SPEC pivot uses
                        // SpecHelper's default spec number.
                        this.expandableDataSet.setDefaultExpandedKeyValue(null);
                        this.expandableDataSet.setExpandedKeyName("UNIT_NUM");
                    }
                }

                // Opened again after the close above, whether or not the key was rebuilt.
                if (!this.expandableDataSet.isOpen()) {
                    this.expandableDataSet.open();
                }

                // The table is attached only now, after the set is open again.
                this.dataTable.setDataSet(this.expandableDataSet);
            } else {
                // The flat view maps each quantity type to its own column, so visibility is set
                // per column.
                this.detailDataSet.getColumn("UNIT_NUM").setVisible(
                        multiUnit ? 1 : 0);
                this.detailDataSet.getColumn("UNIT_NAME").setVisible(
                        multiUnit ? 1 : 0);
                this.detailDataSet.getColumn("PU_QTY").setVisible(
                        this.purchQtyVisible ? 1 : 0);
                this.detailDataSet.getColumn("SL_QTY").setVisible(
                        this.salesQtyVisible ? 1 : 0);
                this.detailDataSet.getColumn("RT_QTY").setVisible(
                        this.retailQtyVisible ? 1 : 0);
                this.detailDataSet.getColumn("MKT_QTY").setVisible(
                        this.marketQtyVisible ? 1 : 0);
                this.detailDataSet.getColumn("STK_ON_HAND").setVisible(
                        this.stkOnHandVisible ? 1 : 0);
                this.detailDataSet.getColumn("QTY_EXPD").setVisible(
                        this.expdVisible ? 1 : 0);
                this.detailDataSet.getColumn("QTY_IN_TRAN").setVisible(
                        this.inTranVisible ? 1 : 0);
                this.detailDataSet.getColumn("QTY_BKD").setVisible(
                        this.bkdVisible ? 1 : 0);
                this.detailDataSet.getColumn("QTY_CMTD").setVisible(
                        this.cmtdVisible ? 1 : 0);
                this.detailDataSet.getColumn("QTY_ACBL").setVisible(
                        this.acblVisible ? 1 : 0);

                // Reloads from the cached result when the set was closed by the pivot branch of an
                // earlier query.
                if ((this.queryResult != null) && (!this.detailDataSet.isOpen())) {
                    this.detailDataSet.open();
                    DataSetHelper.loadFromRecordSet(this.detailDataSet,
                            this.queryResult);
                }

                // Unbinding and rebinding makes the table pick up the new column visibility.
                this.dataTable.setDataSet(null);
                this.dataTable.setDataSet(this.detailDataSet);
            }
        }

        // The single-unit combo is shown only when single selection is enabled and at most one
        // unit is selected. A multi-unit choice made in the options popup hides it.
        this.unitPanel.setVisible(
                (this.unitSingleSelectable)
                        && ((this.unitIds == null) || (this.unitIds.length <= 1)));
    }

    /**
     * Initialize the GUI components.
     */
    private void initComponents() {
        // specDataSet and qtyTypeDataSet are created first because the pick lists of both detail
        // sets refer to them.
        this.specDataSet = new StorageDataSet();
        this.qtyTypeDataSet = new StorageDataSet();

        // QTY_TYPE and QTY_NAME of qtyTypeDataSet hold the prefixed key and its caption.
        Column column = new Column();

        // The QTY_TYPE precision of 15 must hold the longest prefixed key, "6.QTY_IN_TRAN" at 13
        // characters. The qtyDataSet column below must match.
        column.setDataType(Variant.STRING);
        column.setPrecision(15);
        column.setColumnName("QTY_TYPE");

        Column column1 = new Column();

        column1.setDataType(Variant.STRING);
        column1.setPrecision(20);
        column1.setColumnName("QTY_NAME");
        this.qtyTypeDataSet.setColumns(new Column[] { column, column1 });
        this.detailDataSet = new StorageDataSet();

        // The unit and spec columns take their definition from the data model through setModel.
        // The quantity columns below also share a model but set their own name and caption.
        Column column2 = new Column();

        column2.setModel("SYS_UNIT.UNIT_ID");
        // UNIT_ID is hidden in the flat view and serves only as data for each row.
        column2.setVisible(0);

        Column column3 = new Column();

        column3.setModel("SYS_UNIT_OWNER.UNIT_NUM");

        Column column4 = new Column();

        column4.setModel("SYS_UNIT.UNIT_NAME");

        Column column5 = new Column();

        // Spec group and spec id are hidden and serve as keys for the pivot and the pick lists.
        column5.setVisible(0);
        column5.setModel("PROD_CLS.SPEC_GRP_ID");

        Column column6 = new Column();

        column6.setVisible(0);
        column6.setModel("PRODUCT.SPEC_ID");

        Column column7 = new Column();

        // Lookup column that shows the SPEC_NUM of the specDataSet row whose SPEC_ID matches this
        // row's SPEC_ID. It starts hidden.
        column7.setPickList(new PickListDescriptor(this.specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        column7.setModel("SPEC.SPEC_NUM");
        column7.setVisible(0);

        Column column8 = new Column();

        // Same lookup, showing SPEC_NAME. applyVisibility sets its visibility in the pivot view
        // only.
        column8.setPickList(new PickListDescriptor(this.specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        column8.setModel("SPEC.SPEC_NAME");

        Column column9 = new Column();

        // The ten quantity columns share the COL_MDL.DEC_QTY model and get their name and caption
        // one by one. The captions also become the QTY_NAME values in qtyTypeDataSet.
        column9.setModel("COL_MDL.DEC_QTY");
        column9.setColumnName("PU_QTY");
        column9.setCaption(DataModel.getDefault().getCaption("PURCHASE"));

        Column column10 = new Column();

        column10.setModel("COL_MDL.DEC_QTY");
        column10.setColumnName("SL_QTY");
        column10.setCaption(DataModel.getDefault().getCaption("SALES"));

        Column column11 = new Column();

        column11.setModel("COL_MDL.DEC_QTY");
        column11.setColumnName("RT_QTY");
        column11.setCaption(DataModel.getDefault().getCaption("RETAIL"));

        Column column12 = new Column();

        column12.setModel("COL_MDL.DEC_QTY");
        column12.setColumnName("MKT_QTY");
        column12.setCaption(DataModel.getDefault()
                .getCaption("SALES_AND_RETAIL"));

        Column column13 = new Column();

        column13.setModel("COL_MDL.DEC_QTY");
        column13.setColumnName("STK_ON_HAND");
        column13.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND"));

        Column column14 = new Column();

        column14.setModel("COL_MDL.DEC_QTY");
        column14.setColumnName("QTY_EXPD");
        column14.setCaption(DataModel.getDefault().getCaption("B_QTY_EXPD"));

        Column column15 = new Column();

        column15.setModel("COL_MDL.DEC_QTY");
        column15.setColumnName("QTY_IN_TRAN");
        column15
                .setCaption(DataModel.getDefault().getCaption("B_QTY_IN_TRAN"));

        Column column16 = new Column();

        column16.setModel("COL_MDL.DEC_QTY");
        column16.setColumnName("QTY_BKD");
        column16.setCaption(DataModel.getDefault().getCaption("B_QTY_BKD"));

        Column column17 = new Column();

        column17.setModel("COL_MDL.DEC_QTY");
        column17.setColumnName("QTY_CMTD");
        column17.setCaption(DataModel.getDefault().getCaption("B_QTY_CMTD"));

        Column column18 = new Column();

        column18.setModel("COL_MDL.DEC_QTY");
        column18.setColumnName("QTY_ACBL");
        column18.setCaption(DataModel.getDefault().getCaption("B_QTY_ACBL"));
        // Column names must match the result field names and the qtyTypeCaptions keys.
        // loadFromRecordSet, the summary loop and the caption lookup all read them by name.
        this.detailDataSet
                .setColumns(new Column[] { column2, column3, column4, column5,
                        column6, column7, column8, column9, column10, column11,
                        column12, column13, column14, column15, column16,
                        column17, column18 });
        // Opened at once, so the table bound to it below has an open set from the start.
        this.detailDataSet.open();
        // The columns of qtyDataSet must match the pivot keys and value column set on
        // expandableDataSet in the constructor.
        this.qtyDataSet = new StorageDataSet();

        Column column19 = new Column();

        column19.setModel("SYS_UNIT.UNIT_ID");
        column19.setVisible(0);

        Column column20 = new Column();

        column20.setModel("SYS_UNIT_OWNER.UNIT_NUM");

        Column column21 = new Column();

        column21.setModel("SYS_UNIT.UNIT_NAME");

        Column column22 = new Column();

        // Holds the prefixed key, such as "4.STK_ON_HAND", and stays hidden. QTY_NAME shows its
        // caption.
        column22.setDataType(Variant.STRING);
        column22.setPrecision(15);
        column22.setColumnName("QTY_TYPE");
        column22.setVisible(0);

        Column column23 = new Column();

        column23.setDataType(Variant.STRING);
        column23.setPrecision(20);
        // The type name column gets a fixed width of 10.
        column23.setWidth(10);
        column23.setColumnName("QTY_NAME");
        column23.setCaption(DataModel.getDefault().getCaption("TYPE"));
        // Maps the prefixed type key to a caption through qtyTypeDataSet, which is filled on the
        // first query.
        column23.setPickList(new PickListDescriptor(this.qtyTypeDataSet,
                new String[] { "QTY_TYPE" }, new String[] { "QTY_NAME" },
                new String[] { "QTY_TYPE" }, "QTY_NAME", true));

        Column column24 = new Column();

        column24.setVisible(0);
        column24.setModel("PROD_CLS.SPEC_GRP_ID");

        Column column25 = new Column();

        column25.setVisible(0);
        column25.setModel("PRODUCT.SPEC_ID");

        Column column26 = new Column();

        column26.setPickList(new PickListDescriptor(this.specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        column26.setModel("SPEC.SPEC_NUM");
        column26.setVisible(0);

        Column column27 = new Column();

        column27.setPickList(new PickListDescriptor(this.specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        column27.setModel("SPEC.SPEC_NAME");

        Column column28 = new Column();

        column28.setModel("COL_MDL.DEC_QTY");
        // The single value column that fillDetailSet fills and the pivot spreads into cells.
        column28.setColumnName("QTY");
        this.qtyDataSet.setColumns(new Column[] { column19, column20, column21,
                column22, column23, column24, column25, column26, column27,
                column28 });
        this.qtyDataSet.open();
        this.expandableDataSet = new TdDataSet();
        // Captions come from setExpandedKeyCaptions, not from the source columns.
        this.expandableDataSet.setKeepCaption(false);

        setLayout(new BorderLayout());
        // Watches the panel itself, so a floating toolbar window is disposed when the panel is
        // removed.
        addAncestorListener(new ThisAncestorListener());

        // The toolbar's name becomes the title of its window when it floats.
        this.toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
                .getCaption("INFO_OF"), new Object[] { DataModel.getDefault()
                .getCaption("PSS") }));
        // Watches the toolbar, so the layout is redone whenever it is docked or floated.
        this.toolBar.addAncestorListener(new MainToolBarAncestorListener());
        // The whole UI sits inside a JToolBar so the user can drag it out into its own window,
        // which floats it. See isFloating.
        add(this.toolBar, "Center");
        this.bodyPanel = new JPanel();
        this.bodyPanel.setLayout(new BorderLayout());
        this.toolBar.add(this.bodyPanel);
        this.northPanel = new JPanel();
        this.bodyPanel.add(this.northPanel, "North");
        this.northPanel.setLayout(new BorderLayout(0, 0));
        this.optionPanel = new JPanel();
        this.optionPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption("OPTION_OF"),
                new Object[] { DataModel.getDefault().getCaption("PSS") }), 0,
                0, null, null));
        this.northPanel.add(this.optionPanel, "Center");

        GridBagLayout gridBagLayout = new GridBagLayout();

        this.optionPanel.setLayout(gridBagLayout);
        this.optionButton = new JButton();
        // A normal left click opens the menu under the button.
        this.optionButton.addActionListener(new OptionButtonActionListener());
        this.optionButton.setMargin(new Insets(0, 0, 0, 0));
        this.optionButton.setToolTipText(DataModel.getDefault().getCaption(
                "OPTION"));
        this.optionButton
                .setIcon(new ImageIcon(
                        getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/functions.png")));
        this.optionMenu = new JPopupMenu();
        this.optionMenu
                .addPopupMenuListener(new OptionMenuPopupMenuListener());

        // The menu opens both from a left click (OptionButtonActionListener) and from the platform
        // popup trigger.
        attachPopupMenu(this.optionButton, this.optionMenu);
        // The configuration panel is the only content of the popup menu. Its values are applied
        // when the menu closes.
        this.optionMenu.add(this.configPanel);
        // The option button sits at column 0 with no stretch. The unit panel at column 1 takes the
        // spare width.
        this.optionPanel.add(this.optionButton, new GridBagConstraints(0, 0, 1,
                1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        this.unitPanel = new JPanel();
        this.optionPanel.add(this.unitPanel, new GridBagConstraints(1, 0, 1, 1,
                1.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        GridBagLayout gridBagLayout1 = new GridBagLayout();

        this.unitPanel.setLayout(gridBagLayout1);
        this.unitLabel = new JLabel();
        this.unitPanel.add(this.unitLabel, new GridBagConstraints(0, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 0), 0, 0));
        this.unitLabel
                .setText(DataModel.getDefault().getLabel("SYS_UNIT"));
        // Item events from this combo are ignored while initializing is true.
        this.unitCombo = new JComboBox();
        this.unitPanel.add(this.unitCombo, new GridBagConstraints(1, 0, 1, 1,
                1.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        this.unitCombo.addItemListener(new UnitComboItemListener());
        // The prototype of eight 'A' characters fixes the combo's preferred width, whatever the
        // length of the unit names.
        this.unitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 8));
        this.summaryPanel = new JPanel();
        // The summary sits east of the option area in the north part of the body.
        this.northPanel.add(this.summaryPanel, "East");
        this.summaryPanel.setBorder(new TitledBorder(null, MessageFormat
                .format(DataModel.getDefault().getCaption("SUMMARY_OF"),
                        new Object[] { DataModel.getDefault()
                                .getCaption("PSS") }), 0, 0, null, null));

        GridBagLayout gridBagLayout2 = new GridBagLayout();

        // Column 0 is a fixed 5-pixel gutter and column 11 is a filler that takes the spare width.
        // The ten quantity panels use columns 1 to 10.
        gridBagLayout2.columnWidths = new int[12];
        gridBagLayout2.columnWidths[0] = 5;
        // The second row is a fixed 5-pixel gap under the quantity panels in row 0.
        gridBagLayout2.rowHeights = new int[2];
        gridBagLayout2.rowHeights[1] = 5;
        this.summaryPanel.setLayout(gridBagLayout2);
        this.purchPanel = new JPanel();
        // Each quantity panel follows one pattern: caption in row 0, value label in row 1, placed
        // in summary columns 1 to 10 in the same order as the quantity keys.
        this.summaryPanel.add(this.purchPanel, new GridBagConstraints(1, 0, 1,
                1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        GridBagLayout gridBagLayout3 = new GridBagLayout();

        this.purchPanel.setLayout(gridBagLayout3);
        this.purchCaptionLabel = new JLabel();
        this.purchCaptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.purchPanel.add(this.purchCaptionLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));
        this.purchCaptionLabel.setText(DataModel.getDefault().getCaption(
                "PURCHASE"));
        this.purchValueLabel = new JLabel();
        // Only the four transaction quantities, purchase, sales, retail and market, act as links
        // that open the transaction dialog. Stock labels have no listener.
        this.purchValueLabel.addMouseListener(new QtyLabelMouseListener());
        this.purchPanel.add(this.purchValueLabel, new GridBagConstraints(0, 1,
                1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        // "#" is the placeholder shown until a query result arrives, and again after
        // clearSummaryValues.
        this.purchValueLabel.setText("#");
        this.purchValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // The value label is styled as a link, and together with the hand cursor this marks it as
        // clickable.
        UIHelper.enableHyperlink(this.purchValueLabel, true);
        this.purchValueLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.salesPanel = new JPanel();
        this.summaryPanel.add(this.salesPanel, new GridBagConstraints(2, 0, 1,
                1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        GridBagLayout gridBagLayout4 = new GridBagLayout();

        this.salesPanel.setLayout(gridBagLayout4);
        this.salesCaptionLabel = new JLabel();
        this.salesCaptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.salesPanel.add(this.salesCaptionLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));
        this.salesCaptionLabel.setText(DataModel.getDefault().getCaption(
                "SALES"));
        this.salesValueLabel = new JLabel();
        this.salesValueLabel.addMouseListener(new QtyLabelMouseListener());
        this.salesPanel.add(this.salesValueLabel, new GridBagConstraints(0, 1,
                1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.salesValueLabel.setText("#");
        this.salesValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        UIHelper.enableHyperlink(this.salesValueLabel, true);
        this.salesValueLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.retailPanel = new JPanel();
        this.summaryPanel.add(this.retailPanel, new GridBagConstraints(3, 0, 1,
                1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        GridBagLayout gridBagLayout5 = new GridBagLayout();

        this.retailPanel.setLayout(gridBagLayout5);
        this.retailCaptionLabel = new JLabel();
        this.retailCaptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.retailPanel.add(this.retailCaptionLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));
        this.retailCaptionLabel.setText(DataModel.getDefault().getCaption(
                "RETAIL"));
        this.retailValueLabel = new JLabel();
        this.retailValueLabel.addMouseListener(new QtyLabelMouseListener());
        this.retailPanel.add(this.retailValueLabel, new GridBagConstraints(0, 1,
                1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.retailValueLabel.setText("#");
        this.retailValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        UIHelper.enableHyperlink(this.retailValueLabel, true);
        this.retailValueLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.marketPanel = new JPanel();
        this.summaryPanel.add(this.marketPanel, new GridBagConstraints(4, 0, 1,
                1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        GridBagLayout gridBagLayout6 = new GridBagLayout();

        this.marketPanel.setLayout(gridBagLayout6);
        this.marketCaptionLabel = new JLabel();
        this.marketCaptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.marketPanel.add(this.marketCaptionLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));
        this.marketCaptionLabel.setText(DataModel.getDefault().getCaption(
                "SALES_AND_RETAIL"));
        this.marketValueLabel = new JLabel();
        this.marketValueLabel.addMouseListener(new QtyLabelMouseListener());
        this.marketPanel.add(this.marketValueLabel, new GridBagConstraints(0, 1,
                1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.marketValueLabel.setText("#");
        this.marketValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        UIHelper.enableHyperlink(this.marketValueLabel, true);
        this.marketValueLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.stkPanel = new JPanel();
        this.summaryPanel.add(this.stkPanel, new GridBagConstraints(5, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        GridBagLayout gridBagLayout7 = new GridBagLayout();

        this.stkPanel.setLayout(gridBagLayout7);
        this.stkCaptionLabel = new JLabel();
        this.stkCaptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.stkPanel.add(this.stkCaptionLabel, new GridBagConstraints(0, 0, 1,
                1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.stkCaptionLabel.setText(DataModel.getDefault().getCaption(
                "B_STK_ON_HAND"));
        this.stkValueLabel = new JLabel();
        this.stkPanel.add(this.stkValueLabel, new GridBagConstraints(0, 1, 1,
                1, 0.0D, 0.0D, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.stkValueLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.stkValueLabel.setText("#");
        this.stkValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.expdPanel = new JPanel();
        this.summaryPanel.add(this.expdPanel, new GridBagConstraints(6, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        GridBagLayout gridBagLayout8 = new GridBagLayout();

        this.expdPanel.setLayout(gridBagLayout8);
        this.expdCaptionLabel = new JLabel();
        this.expdCaptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.expdPanel.add(this.expdCaptionLabel, new GridBagConstraints(0, 0,
                1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.expdCaptionLabel.setText(DataModel.getDefault().getCaption(
                "B_QTY_EXPD"));
        this.expdValueLabel = new JLabel();
        this.expdPanel.add(this.expdValueLabel, new GridBagConstraints(0, 1, 1,
                1, 0.0D, 0.0D, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.expdValueLabel.setText("#");
        this.expdValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.inTranPanel = new JPanel();
        this.summaryPanel.add(this.inTranPanel, new GridBagConstraints(7, 0, 1,
                1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        GridBagLayout gridBagLayout9 = new GridBagLayout();

        this.inTranPanel.setLayout(gridBagLayout9);
        this.inTranCaptionLabel = new JLabel();
        this.inTranPanel.add(this.inTranCaptionLabel, new GridBagConstraints(0,
                0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.inTranCaptionLabel.setText(DataModel.getDefault().getCaption(
                "B_QTY_IN_TRAN"));
        this.inTranValueLabel = new JLabel();
        this.inTranPanel.add(this.inTranValueLabel, new GridBagConstraints(0, 1,
                1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.inTranValueLabel.setText("#");
        this.inTranValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.bkdPanel = new JPanel();
        this.summaryPanel.add(this.bkdPanel, new GridBagConstraints(8, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        GridBagLayout gridBagLayout10 = new GridBagLayout();

        this.bkdPanel.setLayout(gridBagLayout10);
        this.bkdCaptionLabel = new JLabel();
        this.bkdCaptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.bkdPanel.add(this.bkdCaptionLabel, new GridBagConstraints(0, 0, 1,
                1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.bkdCaptionLabel.setText(DataModel.getDefault().getCaption(
                "B_QTY_BKD"));
        this.bkdValueLabel = new JLabel();
        this.bkdPanel.add(this.bkdValueLabel, new GridBagConstraints(0, 1, 1, 1,
                0.0D, 0.0D, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.bkdValueLabel.setText("#");
        this.bkdValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.cmtdPanel = new JPanel();
        this.summaryPanel.add(this.cmtdPanel, new GridBagConstraints(9, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        GridBagLayout gridBagLayout11 = new GridBagLayout();

        this.cmtdPanel.setLayout(gridBagLayout11);
        this.cmtdCaptionLabel = new JLabel();
        this.cmtdCaptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.cmtdPanel.add(this.cmtdCaptionLabel, new GridBagConstraints(0, 0,
                1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.cmtdCaptionLabel.setText(DataModel.getDefault().getCaption(
                "B_QTY_CMTD"));
        this.cmtdValueLabel = new JLabel();
        this.cmtdPanel.add(this.cmtdValueLabel, new GridBagConstraints(0, 1, 1,
                1, 0.0D, 0.0D, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.cmtdValueLabel.setText("#");
        this.cmtdValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.acblPanel = new JPanel();
        this.summaryPanel.add(this.acblPanel, new GridBagConstraints(10, 0, 1,
                1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        GridBagLayout gridBagLayout12 = new GridBagLayout();

        this.acblPanel.setLayout(gridBagLayout12);
        this.acblCaptionLabel = new JLabel();
        this.acblCaptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.acblPanel.add(this.acblCaptionLabel, new GridBagConstraints(0, 0,
                1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.acblCaptionLabel.setText(DataModel.getDefault().getCaption(
                "B_QTY_ACBL"));
        this.acblValueLabel = new JLabel();
        this.acblPanel.add(this.acblValueLabel, new GridBagConstraints(0, 1, 1,
                1, 0.0D, 0.0D, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.acblValueLabel.setText("#");
        this.acblValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.fillerPanel = new JPanel();
        // The filler has weight 1.0 so it takes all extra width and the quantity panels keep their
        // preferred size.
        this.summaryPanel.add(this.fillerPanel, new GridBagConstraints(11, 0, 1,
                1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        this.fillerPanel.setLayout(new BorderLayout(0, 0));
        this.detailPanel = new JPanel();
        // Added without a constraint, so it fills the center of bodyPanel under the option and
        // summary row.
        this.bodyPanel.add(this.detailPanel);
        this.detailPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption("DETAIL_OF"),
                new Object[] { DataModel.getDefault().getCaption("PSS") }), 0,
                0, null, null));
        this.detailPanel.setLayout(new BorderLayout());
        // Hidden at start, in line with the detailVisible default of false.
        this.detailPanel.setVisible(false);
        this.tableScrollPane = new TableScrollPane();
        this.detailPanel.add(this.tableScrollPane);
        this.dataTable = new JdbTable();
        this.dataTable.setName("detailTable");
        // Bound to the flat set at first. Queries and applyVisibility may switch it to
        // expandableDataSet.
        this.dataTable.setDataSet(this.detailDataSet);
        this.tableScrollPane.setViewportView(this.dataTable);
        // The detail table is read-only.
        this.dataTable.setEditable(false);
    }

    /**
     * Unpivots the result: one qtyDataSet row for each record and each visible quantity type. For
     * example, 3 records with 2 visible types give 6 rows.
     */
    private void fillDetailSet(RecordSet qr) {
        // expandableDataSet is detached while qtyDataSet is rebuilt, so it does not react to each
        // insert. It is reattached at the end.
        this.expandableDataSet.setDataSet(null);

        // Holds the bare keys of the visible types, always in the fixed order from purchase to
        // available.
        ArrayList qtyListX = new ArrayList();

        if (this.purchQtyVisible) {
            qtyListX.add("PU_QTY");
        }

        if (this.salesQtyVisible) {
            qtyListX.add("SL_QTY");
        }

        if (this.retailQtyVisible) {
            qtyListX.add("RT_QTY");
        }

        if (this.marketQtyVisible) {
            qtyListX.add("MKT_QTY");
        }

        if (this.stkOnHandVisible) {
            qtyListX.add("STK_ON_HAND");
        }

        if (this.expdVisible) {
            qtyListX.add("QTY_EXPD");
        }

        if (this.inTranVisible) {
            qtyListX.add("QTY_IN_TRAN");
        }

        if (this.bkdVisible) {
            qtyListX.add("QTY_BKD");
        }

        if (this.cmtdVisible) {
            qtyListX.add("QTY_CMTD");
        }

        if (this.acblVisible) {
            qtyListX.add("QTY_ACBL");
        }

        // An open set is emptied and a closed one opened, so rows of a previous result never mix
        // with the new ones.
        if (this.qtyDataSet.isOpen()) {
            this.qtyDataSet.empty();
        } else {
            this.qtyDataSet.open();
        }

        // An empty result or a list with no visible types leaves qtyDataSet empty.
        for (int r = 0; r < qr.recordCount(); r++) {
            Record record = qr.getRecord(r);

            for (int i = 0; i < qtyListX.size(); i++) {
                this.qtyDataSet.insertRow(false);
                // QTY_NAME is not set here; its pick list derives it from QTY_TYPE through
                // qtyTypeDataSet.
                this.qtyDataSet.setString("QTY_TYPE", qtyTypeCaptions
                        .get(qtyListX.get(i)));
                // Every row repeats its record's unit and spec fields, so the pivot can group the
                // rows of one record under the same keys.
                this.qtyDataSet.setBigDecimal("UNIT_ID", record
                        .getField("UNIT_ID").getNumber());
                this.qtyDataSet.setString("UNIT_NUM", record
                        .getField("UNIT_NUM").getString());
                this.qtyDataSet.setString("UNIT_NAME", record
                        .getField("UNIT_NAME").getString());
                this.qtyDataSet.setString("SPEC_GRP_ID", record
                        .getField("SPEC_GRP_ID").getString());
                this.qtyDataSet.setBigDecimal("SPEC_ID", record
                        .getField("SPEC_ID").getNumber());
                // QTY is read from the result field named by the bare key, such as PU_QTY.
                this.qtyDataSet.setBigDecimal("QTY", record.getField(
                        (String) qtyListX.get(i)).getNumber());
                this.qtyDataSet.post();
            }
        }

        // Reattaching makes expandableDataSet see the rebuilt rows.
        this.expandableDataSet.setDataSet(this.qtyDataSet);
    }

    /**
     * Syncs the option popup with the panel. Current values are loaded when it opens and read back
     * when it closes.
     */
    private class OptionMenuPopupMenuListener implements PopupMenuListener {
        // Implement PopupMenuListener

        public void popupMenuCanceled(PopupMenuEvent e) {
        }

        /**
         * Closing the menu in any way, including cancel, applies the configuration and runs the
         * query again with the last product criteria.
         */
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            HashMap criteria = new HashMap();

            // configPanel.retrieve must fill criteria with the same keys that
            // popupMenuWillBecomeVisible passed to load.
            PssInfoPanel.this.configPanel.retrieve(criteria);
            // A unit id missing from unitScope makes setUnitIds return false and leaves the
            // previous units in place.
            PssInfoPanel.this
                    .setUnitIds((BigDecimal[]) criteria.get("unitIds"));
            // The flags are copied back under the same key names used on opening, such as
            // qtyExpdVisible for expdVisible.
            PssInfoPanel.this.purchQtyVisible = ((Boolean) criteria
                    .get("purchQtyVisible")).booleanValue();
            PssInfoPanel.this.salesQtyVisible = ((Boolean) criteria
                    .get("salesQtyVisible")).booleanValue();
            PssInfoPanel.this.retailQtyVisible = ((Boolean) criteria
                    .get("retailQtyVisible")).booleanValue();
            PssInfoPanel.this.marketQtyVisible = ((Boolean) criteria
                    .get("marketQtyVisible")).booleanValue();
            PssInfoPanel.this.stkOnHandVisible = ((Boolean) criteria
                    .get("stkOnHandVisible")).booleanValue();
            PssInfoPanel.this.expdVisible = ((Boolean) criteria
                    .get("qtyExpdVisible")).booleanValue();
            PssInfoPanel.this.inTranVisible = ((Boolean) criteria
                    .get("qtyInTranVisible")).booleanValue();
            PssInfoPanel.this.bkdVisible = ((Boolean) criteria
                    .get("qtyBkdVisible")).booleanValue();
            PssInfoPanel.this.cmtdVisible = ((Boolean) criteria
                    .get("qtyCmtdVisible")).booleanValue();
            PssInfoPanel.this.acblVisible = ((Boolean) criteria
                    .get("qtyAcblVisible")).booleanValue();

            // Every key read here must have been put by configPanel.retrieve. A missing key fails
            // on the unboxing.
            PssInfoPanel.this.days = ((Integer) criteria.get("days")).intValue();
            PssInfoPanel.this.summaryVisible = ((Boolean) criteria
                    .get("summaryVisible")).booleanValue();
            PssInfoPanel.this.detailVisible = ((Boolean) criteria
                    .get("detailVisible")).booleanValue();
            // Taken as returned by configPanel, so any value other than SPEC or UNIT gives the
            // flat view.
            PssInfoPanel.this.expandedField = ((String) criteria
                    .get("expandedField"));
            PssInfoPanel.this.unitSingleSelectable = ((Boolean) criteria
                    .get("unitSingleSelectable")).booleanValue();

            // applyVisibility runs before the query, so the panels and columns already match the
            // new flags when the result arrives.
            PssInfoPanel.this.applyVisibility();
            // Null keeps the last product keys and queries again with the new options.
            PssInfoPanel.this.sendEvent(null);
        }

        /**
         * Copies the current state into configPanel, passing unitScope as unitRs and the current
         * unitIds, so the popup opens with the values in use.
         */
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            HashMap criteria = new HashMap();
            criteria.put("unitRs", PssInfoPanel.this.unitScope);
            criteria.put("unitIds", PssInfoPanel.this.unitIds);

            criteria.put("purchQtyVisible", Boolean
                    .valueOf(PssInfoPanel.this.purchQtyVisible));
            criteria.put("salesQtyVisible", Boolean
                    .valueOf(PssInfoPanel.this.salesQtyVisible));
            criteria.put("retailQtyVisible", Boolean
                    .valueOf(PssInfoPanel.this.retailQtyVisible));
            criteria.put("marketQtyVisible", Boolean
                    .valueOf(PssInfoPanel.this.marketQtyVisible));
            criteria.put("stkOnHandVisible", Boolean
                    .valueOf(PssInfoPanel.this.stkOnHandVisible));
            criteria.put("qtyExpdVisible", Boolean
                    .valueOf(PssInfoPanel.this.expdVisible));
            criteria.put("qtyInTranVisible", Boolean
                    .valueOf(PssInfoPanel.this.inTranVisible));
            criteria
                    .put("qtyBkdVisible", Boolean.valueOf(PssInfoPanel.this.bkdVisible));
            criteria.put("qtyCmtdVisible", Boolean
                    .valueOf(PssInfoPanel.this.cmtdVisible));
            criteria.put("qtyAcblVisible", Boolean
                    .valueOf(PssInfoPanel.this.acblVisible));
            criteria.put("days", Integer.valueOf(PssInfoPanel.this.days));

            criteria.put("summaryVisible", Boolean
                    .valueOf(PssInfoPanel.this.summaryVisible));
            criteria.put("detailVisible", Boolean
                    .valueOf(PssInfoPanel.this.detailVisible));
            criteria.put("expandedField", PssInfoPanel.this.expandedField);
            criteria.put("unitSingleSelectable", Boolean
                    .valueOf(PssInfoPanel.this.unitSingleSelectable));
            PssInfoPanel.this.configPanel.load(criteria);
        }
    }

    /**
     * Opens the transaction dialog for the clicked summary value, using the same units, days and
     * product keys as the current query.
     */
    private class QtyLabelMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // Only the four transaction labels have this listener, so qtyType stays null only for
            // some other source.
            String qtyType = null;

            if (e.getSource() == PssInfoPanel.this.purchValueLabel) {
                qtyType = "PU_QTY";
            } else if (e.getSource() == PssInfoPanel.this.salesValueLabel) {
                qtyType = "SL_QTY";
            } else if (e.getSource() == PssInfoPanel.this.retailValueLabel) {
                qtyType = "RT_QTY";
            } else if (e.getSource() == PssInfoPanel.this.marketValueLabel) {
                qtyType = "MKT_QTY";
            }

            // A click does nothing unless a product or a product class is set.
            if ((qtyType == null)
                    || ((PssInfoPanel.this.prodId == null) && (PssInfoPanel.this.prodClsId == null))) {
                return;
            }

            // The dialog criteria use the same key names as the query criteria in sendEvent,
            // without the visibility flags.
            HashMap crt = new HashMap();

            crt.put("UNIT_TYPE", PssInfoPanel.this.unitTypes);
            crt.put("UNIT_ID", PssInfoPanel.this.unitIds);
            crt.put("DAYS", Integer.valueOf(PssInfoPanel.this.days));

            crt.put("PROD_ID", PssInfoPanel.this.prodId);
            crt.put("PROD_CLS_ID", PssInfoPanel.this.prodClsId);
            crt.put("COLOR_ID", PssInfoPanel.this.colorId);
            crt.put("EDITION", PssInfoPanel.this.edition);
            // Uses the toolbar's window as the parent, so the dialog belongs to the floating
            // window when the toolbar is detached.
            PssItemTxDialog.show(PssInfoPanel.this.toolBar.getTopLevelAncestor(), qtyType, crt, true);
        }
    }

    /**
     * Turns a combo choice into a one-unit selection and queries again.
     */
    private class UnitComboItemListener implements ItemListener {
        // Implement ItemListener

        public void itemStateChanged(ItemEvent e) {
            // Events fired while initComponents builds the combo are ignored.
            if (PssInfoPanel.this.initializing) {
                return;
            }

            // The blank first combo item clears the unit selection, and sendEvent then only clears
            // the summary.
            PssInfoPanel.this.unitTypes = null;
            // Both arrays are cleared first, so a blank item or a unit missing from unitScope
            // leaves nothing selected.
            PssInfoPanel.this.unitIds = null;

            // A selection change fires an event for the item deselected and one for the item
            // selected. Both pass through here, and both reach sendEvent, where the delayer keeps
            // only the later criteria.
            if ((PssInfoPanel.this.unitCombo.getSelectedIndex() >= 0)
                    && (((CodeValue) PssInfoPanel.this.unitCombo.getSelectedItem()).code != null)) {
                BigDecimal unitId = (BigDecimal) ((CodeValue) PssInfoPanel.this.unitCombo
                        .getSelectedItem()).code;

                // UNIT_TYPE is read from unitScope, so a unit shown in the combo but since removed
                // from the scope ends with no selection.
                int idx = PssInfoPanel.this.unitScope.locate(0, "UNIT_ID",
                        unitId, 0);

                if (idx >= 0) {
                    PssInfoPanel.this.unitTypes = new String[] { PssInfoPanel.this.unitScope
                            .getRecord(idx).getField("UNIT_TYPE")
                            .getString() };
                    PssInfoPanel.this.unitIds = new BigDecimal[] { unitId };
                }
            }

            // Only the UNIT pivot depends on the selected units for its columns, so other views
            // skip the rebuild.
            if (PssInfoPanel.this.expandedField.equalsIgnoreCase("UNIT")) {
                PssInfoPanel.this.applyVisibility();
            }

            PssInfoPanel.this.sendEvent(null);
        }
    }

    /**
     * Keeps the window layout right when the toolbar is docked or floated.
     */
    private class MainToolBarAncestorListener implements AncestorListener {
        // Implement AncestorListener

        public void ancestorAdded(AncestorEvent e) {
            // Recomputes the table height for the new state: 10 rows when floating, 4 when docked.
            PssInfoPanel.this.updateDetailSize();

            // Docked: the host window is revalidated. Floating: the toolbar's own window is packed
            // to its new content.
            if (PssInfoPanel.this.toolBar.getParent() == PssInfoPanel.this) {
                // The host window is validated on a later event, after the change of parent has
                // finished.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Container ancestor = PssInfoPanel.this
                                .getTopLevelAncestor();
                        if (ancestor != null) {
                            ancestor.validate();
                        }
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Container ancestor = PssInfoPanel.this.toolBar
                                .getTopLevelAncestor();
                        if ((ancestor instanceof Window)) {
                            ((Window) ancestor).pack();
                        }
                    }
                });
            }
        }

        /**
         * Only the docked case needs work here. A floating window is handled by the added event
         * and ThisAncestorListener.
         */
        public void ancestorRemoved(AncestorEvent e) {
            if (PssInfoPanel.this.toolBar.getParent() == PssInfoPanel.this) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Container ancestor = PssInfoPanel.this
                                .getTopLevelAncestor();
                        if (ancestor != null) {
                            ancestor.validate();
                        }
                    }
                });
            }
        }

        public void ancestorMoved(AncestorEvent e) {
        }
    }

    private class OptionButtonActionListener implements ActionListener {
        // Implement ActionListener

        public void actionPerformed(ActionEvent e) {
            // The menu appears under the button's left edge: x 0, y the button's height.
            PssInfoPanel.this.optionMenu.show(PssInfoPanel.this.optionButton,
                    0, PssInfoPanel.this.optionButton.getHeight());
        }
    }

    /**
     * When the panel leaves its host while the toolbar floats, the floating window is disposed so
     * it does not outlive the panel.
     */
    private class ThisAncestorListener implements AncestorListener {
        public void ancestorAdded(AncestorEvent e) {
        }

        /**
         * Only a floating toolbar has its own window. A docked one goes away with the panel.
         */
        public void ancestorRemoved(AncestorEvent e) {
            if (PssInfoPanel.this.toolBar.getParent() != PssInfoPanel.this) {
                Container ancestor = PssInfoPanel.this.toolBar
                        .getTopLevelAncestor();

                if ((ancestor instanceof Window)) {
                    ((Window) ancestor).dispose();
                }
            }
        }

        public void ancestorMoved(AncestorEvent e) {
        }
    }

    /**
     * True while the toolbar has been dragged out into its own window, and false while it sits in
     * this panel.
     */
    public boolean isFloating() {
        // The toolbar counts as floating as soon as its parent is anything other than this panel.
        if ((this.toolBar != null) && (this.toolBar.getParent() != this)) {
            return true;
        }

        return false;
    }

    /**
     * Visibility follows the toolbar, or its window when floating, because hiding only this panel
     * would leave a floating window on screen.
     */
    @Override
    public boolean isVisible() {
        // toolBar stays null until initComponents creates it, so until then these overrides use
        // the normal component state.
        if (this.toolBar != null) {
            if (isFloating()) {
                // Assumes a floating toolbar's top-level ancestor is a Window.
                return ((Window) this.toolBar.getTopLevelAncestor()).isVisible();
            }

            return this.toolBar.isVisible();
        }

        return super.isVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.toolBar != null) {
            if (isFloating()) {
                ((Window) this.toolBar.getTopLevelAncestor())
                        .setVisible(visible);
            } else {
                this.toolBar.setVisible(visible);
            }
        } else {
            super.setVisible(visible);
        }
    }

    /**
     * Sizes the detail table in row heights, 30 wide by 10 rows when floating or 4 rows when
     * docked. With a row height of 20 that is 600x200 or 600x80.
     */
    private void updateDetailSize() {
        // Both dimensions scale with the table's row height, so a larger font gives a larger
        // table.
        this.tableScrollPane.setPreferredSize(new Dimension(
                this.dataTable.getRowHeight() * 30,
                this.dataTable.getRowHeight() * (isFloating() ? 10 : 4)));

        if (isFloating()) {
            Container ancestor = this.toolBar.getTopLevelAncestor();

            // A floating window that is a JDialog is made resizable, so the user can enlarge the
            // 10-row table.
            if ((ancestor instanceof JDialog)) {
                ((JDialog) ancestor).setResizable(true);
            }
        }
    }

    /**
     * Empties both detail sets and resets every value label to the "#" placeholder.
     */
    private void clearSummaryValues() {
        // Called both before each new result is shown and by sendEvent when no query can run.
        this.detailDataSet.empty();
        this.qtyDataSet.empty();

        this.purchValueLabel.setText("#");
        this.salesValueLabel.setText("#");
        this.retailValueLabel.setText("#");
        this.marketValueLabel.setText("#");
        this.stkValueLabel.setText("#");
        this.expdValueLabel.setText("#");
        this.inTranValueLabel.setText("#");
        this.bkdValueLabel.setText("#");
        this.cmtdValueLabel.setText("#");
        this.acblValueLabel.setText("#");
    }

    /**
     * Presetting the relation makes addCompany skip getRelations and gives addWarehouses the
     * hierarchy to search.
     */
    public void setUnitHierarchy(String unitHierarchy) {
        this.unitHierarchy = unitHierarchy;
    }

    /**
     * @return 1 if added, 0 if already present, -1 on failure
     */
    public int addCompany(BigDecimal unitId) {
        // Returns 1 if the company was added, 0 if it was already in the scope, and -1 if it could
        // not be resolved or a call failed.
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                "OWNER_ID");
        String unitCode = null;
        String unitName = null;
        String unitNum = null;

        // Any exception in the lookups, remote or not, ends in -1 from the catch below.
        try {
            boolean found = false;

            // The logged-in owner is added directly with its session name and the unit number "*",
            // with no remote lookup.
            if (unitId.equals(ownerId)) {
                found = true;
                unitName = (String) Consumer.getDefaultConsumer().getEnv(
                        "OWNER_NAME");
                unitNum = "*";
            } else {
                // A new stub is created for each call, not cached like remotePssInfo.
                SysUnitHierarchy sysUnitHierarchy = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(SysUnitHierarchy.class);

                // The first relation between owner and unit is cached in unitHierarchy and reused
                // by later calls, including addWarehouses.
                if (this.unitHierarchy == null) {
                    // Only the first returned relation is kept. With a null result unitHierarchy
                    // stays null and the company is not found.
                    String[] hierarchies = sysUnitHierarchy.getRelations(
                            ownerId, unitId);

                    if (hierarchies != null) {
                        this.unitHierarchy = hierarchies[0];
                    }
                }

                if (this.unitHierarchy != null) {
                    VariantHolder ownerUnit = new VariantHolder();

                    // The out-parameter starts as an empty TransientRecordSet that getNode fills.
                    ownerUnit.value = new TransientRecordSet();

                    VariantHolder msg = new VariantHolder();

                    if (sysUnitHierarchy.getNode(this.unitHierarchy, ownerId,
                            unitId, null, ownerUnit, msg)) {
                        found = true;

                        RecordSet rs = (RecordSet) ownerUnit.value;

                        // The node's code, name and number are taken from the first record of the
                        // result.
                        unitCode = rs.getRecord(0).getField("UNIT_CODE")
                                .getString();
                        unitName = rs.getRecord(0).getField("UNIT_NAME")
                                .getString();
                        unitNum = rs.getRecord(0).getField("UNIT_NUM")
                                .getString();
                    }
                }
            }

            if (found) {
                // A company already in the scope is not added twice and the call returns 0.
                int idx = this.unitScope.locate(0, "UNIT_ID", unitId, 0);

                if (idx < 0) {
                    Record record = this.unitScope.append();

                    record.getField("UNIT_ID").setNumber(unitId);
                    record.getField("UNIT_CODE").setString(unitCode);
                    record.getField("UNIT_NAME").setString(unitName);

                    // Companies get no owner id, so removeWarehouses never matches them.
                    record.getField("OWNER_ID").clear();
                    record.getField("UNIT_NUM").setString(unitNum);
                    // Companies get UNIT_TYPE "CM", so removeWarehouses, which matches only "WH",
                    // leaves them.
                    record.getField("UNIT_TYPE").setString("CM");
                    this.unitScope.post();

                    return 1;
                }

                return 0;
            }
        } catch (Exception e) {
            return -1;
        }

        // Reached when the unit is not the session owner and no hierarchy node was found.
        return -1;
    }

    /**
     * Deletes whichever record has this UNIT_ID, company or warehouse, and returns 1 or 0. The
     * combo shows the change only after refreshUnitScope.
     */
    public int removeCompany(BigDecimal unitId) {
        int idx = this.unitScope.locate(0, "UNIT_ID", unitId, 0);

        if (idx >= 0) {
            this.unitScope.delete(idx);

            return 1;
        }

        return 0;
    }

    /**
     * Adds the warehouses of ownerId to unitScope and returns how many were added, or -1 if a
     * remote call fails.
     */
    public int addWarehouses(BigDecimal ownerId) {
        // Adds only the owner's warehouses, with no monitored warehouses for the session owner.
        return addWarehouses(ownerId, false, false);
    }

    /**
     * addWhtapMonitorBo applies only to the session owner. For another owner the monitored
     * warehouses whose partner is that owner are always added.
     */
    public int addWarehouses(BigDecimal ownerId, boolean addWhtapMonitorBo,
                             boolean onlyWhtapMonitor) {
        int number = 0;
        // The session owner, compared with ownerId to choose between the two branches below.
        BigDecimal ownerId1 = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                "OWNER_ID");
        VariantHolder ret = new VariantHolder();
        VariantHolder msg = new VariantHolder();

        try {
            RecordSet rs;

            // For the logged-in owner, its own active warehouses are listed, plus monitored
            // warehouses when requested.
            if (ownerId1.equals(ownerId)) {
                SysOwnerUnit sysOwnerUnit = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(SysOwnerUnit.class);

                ret.value = new TransientRecordSet();

                // Lists the session owner's units of type "WH". A false return ends the call with
                // -1.
                if (!sysOwnerUnit.list(ownerId1, "WH", null, ret, msg)) {
                    return -1;
                }

                rs = (RecordSet) ret.value;

                for (int i = 0; i < rs.recordCount(); i++) {
                    Record record = rs.getRecord(i);
                    int idx = this.unitScope.locate(0, "UNIT_ID",
                            record.getField("UNIT_ID").getNumber(), 0);

                    // Units already in scope and inactive warehouses (status other than "A") are
                    // skipped.
                    if ((idx < 0) && (record.getField("UNIT_STATUS").getString().equals("A"))) {
                        Record newRecord = this.unitScope.append();

                        newRecord.getField("UNIT_ID").setNumber(
                                record.getField("UNIT_ID").getNumber());
                        newRecord.getField("UNIT_CODE").setString(
                                record.getField("UNIT_CODE").getString());
                        newRecord.getField("UNIT_NAME").setString(
                                record.getField("UNIT_NAME").getString());
                        // OWNER_ID is set to the ownerId argument, so removeWarehouses(ownerId)
                        // removes these records again.
                        newRecord.getField("OWNER_ID").setNumber(ownerId);
                        newRecord.getField("UNIT_NUM").setString(
                                record.getField("UNIT_NUM").getString());
                        newRecord.getField("UNIT_TYPE").setString("WH");
                        this.unitScope.post();
                        number++;
                    }
                }

                if (addWhtapMonitorBo) {
                    MonitoredWarehouse monitoredWarehouse = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(MonitoredWarehouse.class);

                    ret.value = new TransientRecordSet();

                    // A failure here returns -1 even though warehouses may already have been added
                    // above.
                    if (!monitoredWarehouse.list(null, ret, msg)) {
                        return -1;
                    }

                    rs = (RecordSet) ret.value;

                    for (int i = 0; i < rs.recordCount(); i++) {
                        Record record = rs.getRecord(i);
                        // Monitored warehouse records use WAREH_ID, WAREH_CODE, WAREH_NAME and
                        // WAREH_NUM, which are copied into the UNIT_ fields. Unlike the own list,
                        // no status is checked.
                        int idx = this.unitScope.locate(0, "UNIT_ID",
                                record.getField("WAREH_ID").getNumber(), 0);

                        if (idx < 0) {
                            Record newRecord = this.unitScope.append();

                            newRecord.getField("UNIT_ID").setNumber(
                                    record.getField("WAREH_ID").getNumber());
                            newRecord.getField("UNIT_CODE").setString(
                                    record.getField("WAREH_CODE").getString());
                            newRecord.getField("UNIT_NAME").setString(
                                    record.getField("WAREH_NAME").getString());
                            newRecord.getField("OWNER_ID").setNumber(ownerId);
                            newRecord.getField("UNIT_NUM").setString(
                                    record.getField("WAREH_NUM").getString());
                            newRecord.getField("UNIT_TYPE").setString("WH");
                            this.unitScope.post();
                            number++;
                        }
                    }
                }

                return number;
            }

            // For another owner, warehouses come from the cached unit hierarchy, so addCompany
            // should have set unitHierarchy first.
            SysUnitHierarchy sysUnitHierarchy = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession())
                    .newStub(SysUnitHierarchy.class);

            ret.value = new TransientRecordSet();

            // Lists the units recruited by ownerId under the cached hierarchy relation. Only
            // records of type "WH" are added.
            if (sysUnitHierarchy.listRecruited(this.unitHierarchy, ownerId, ret,
                    msg)) {
                rs = (RecordSet) ret.value;

                for (int i = 0; i < rs.recordCount(); i++) {
                    Record record = rs.getRecord(i);

                    if (record.getField("UNIT_TYPE").getString()
                            .equals("WH")) {
                        int idx = this.unitScope.locate(0, "UNIT_ID",
                                record.getField("UNIT_ID").getNumber(), 0);

                        // A hierarchy record without UNIT_STATUS is treated as active.
                        if ((idx < 0)
                                && ((record.getField("UNIT_STATUS") == null) || (record
                                .getField("UNIT_STATUS").getString()
                                .equals("A")))) {
                            Record newRecord = this.unitScope.append();

                            newRecord.getField("UNIT_ID").setNumber(
                                    record.getField("UNIT_ID").getNumber());
                            newRecord.getField("UNIT_CODE").setString(
                                    record.getField("UNIT_CODE").getString());
                            newRecord.getField("UNIT_NAME").setString(
                                    record.getField("UNIT_NAME").getString());
                            newRecord.getField("OWNER_ID").setNumber(ownerId);
                            newRecord.getField("UNIT_NUM").setString(
                                    record.getField("UNIT_NUM").getString());
                            newRecord.getField("UNIT_TYPE").setString("WH");
                            this.unitScope.post();
                            number++;
                        }
                    }
                }

                MonitoredWarehouse monitoredWarehouse = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(MonitoredWarehouse.class);

                // Monitored warehouses are limited to those whose partner is ownerId.
                ConditionTree filter = new ConditionTree();

                // The leaf compares PTNR_ID with the number set next, so only rows with PTNR_ID
                // equal to ownerId are listed.
                ConditionLeafNode node = new ConditionLeafNode("PTNR_ID", 1, "=");
                node.setNumber(ownerId);
                filter.setRoot(node);

                HashMap criteria = new HashMap();

                criteria.put("filter", filter);
                ret.value = new TransientRecordSet();

                if (!monitoredWarehouse.list(criteria, ret, msg)) {
                    return -1;
                }

                rs = (RecordSet) ret.value;

                for (int i = 0; i < rs.recordCount(); i++) {
                    Record record = rs.getRecord(i);
                    int idx = this.unitScope.locate(0, "UNIT_ID",
                            record.getField("WAREH_ID").getNumber(), 0);

                    if (idx < 0) {
                        Record newRecord = this.unitScope.append();

                        newRecord.getField("UNIT_ID").setNumber(
                                record.getField("WAREH_ID").getNumber());
                        newRecord.getField("UNIT_CODE").setString(
                                record.getField("WAREH_CODE").getString());
                        newRecord.getField("UNIT_NAME").setString(
                                record.getField("WAREH_NAME").getString());
                        newRecord.getField("OWNER_ID").setNumber(ownerId);
                        newRecord.getField("UNIT_NUM").setString(
                                record.getField("WAREH_NUM").getString());
                        newRecord.getField("UNIT_TYPE").setString("WH");
                        this.unitScope.post();
                        number++;
                    }
                }

                return number;
            }
        } catch (RemoteException e) {
            return -1;
        }

        // Reached when listRecruited returns false.
        return -1;
    }

    /**
     * Adds exactly the given warehouses (null entries are skipped) to unitScope, each under its
     * own owner so that removeWarehouses(owner) drops it again; returns how many were added, or
     * -1 if a warehouse cannot be read.
     */
    public int addWarehouses(BigDecimal[] warehIds) {
        // One stub serves every id in the loop.
        int number = 0;
        Warehouse warehouse = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(Warehouse.class);
        VariantHolder ret = new VariantHolder();
        VariantHolder msg = new VariantHolder();

        try {
            for (BigDecimal warehId : warehIds) {
                // Null ids and ids already in unitScope are skipped and not counted.
                if (warehId == null
                        || this.unitScope.locate(0, "UNIT_ID", warehId, 0) >= 0) {
                    continue;
                }

                ret.value = new TransientRecordSet();

                // A failed read returns -1 at once. Warehouses added earlier in the loop stay in
                // unitScope.
                if (!warehouse.get(warehId, ret, msg)) {
                    return -1;
                }

                // The warehouse's fields come from the first record of the result.
                Record record = ((RecordSet) ret.value).getRecord(0);
                Record newRecord = this.unitScope.append();

                newRecord.getField("UNIT_ID").setNumber(warehId);
                newRecord.getField("UNIT_CODE").setString(
                        record.getField("WAREH_CODE").getString());
                newRecord.getField("UNIT_NAME").setString(
                        record.getField("WAREH_NAME").getString());
                // The owner comes from the warehouse record itself, not from the session.
                newRecord.getField("OWNER_ID").setNumber(
                        record.getField("OWNER_ID").getNumber());
                newRecord.getField("UNIT_NUM").setString(
                        record.getField("WAREH_NUM").getString());
                newRecord.getField("UNIT_TYPE").setString("WH");
                this.unitScope.post();
                number++;
            }
        } catch (RemoteException e) {
            return -1;
        }

        return number;
    }

    /**
     * Removes every warehouse record whose OWNER_ID equals ownerId and returns how many were
     * removed. Company records are kept.
     */
    public int removeWarehouses(BigDecimal ownerId) {
        int number = 0;

        // Iterates backwards so deleting a record does not shift the records still to be checked.
        for (int i = this.unitScope.recordCount() - 1; i >= 0; i--) {
            // ownerId must not be null, because equals is called on it.
            if ((ownerId.equals(this.unitScope.getRecord(i).getField("OWNER_ID").getNumber()))
                    && (this.unitScope.getRecord(i).getField("UNIT_TYPE")
                    .getString().equals("WH"))) {
                this.unitScope.delete(i);
                number++;
            }
        }

        return number;
    }

    /**
     * Only the records are removed. The combo items, unitIds and unitTypes stay until
     * refreshUnitScope or setUnitIds is called.
     */
    public void clearUnitScope() {
        this.unitScope.clear();
    }

    // Rebuilds the unit combo items from the unit scope
    public void refreshUnitScope() {
        // unitDisplayContent is a "+" separated list of field names (UNIT_CODE, UNIT_NUM,
        // UNIT_NAME) and single-quoted literals, for example "UNIT_NUM+' '+UNIT_NAME" gives "W01
        // Main". Other parts are ignored.
        String[] parts = this.unitDisplayContent.split("\\+");
        // The first element is the blank item, so combo index i+1 shows unitScope record i.
        Vector vector = new Vector();
        // A blank first item with a null code stands for "no unit".
        vector.add(new CodeValue(null, ""));

        // One buffer is reused for every record and reset at the start of each.
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < this.unitScope.recordCount(); i++) {
            BigDecimal unitId = this.unitScope.getRecord(i).getField("UNIT_ID")
                    .getNumber();

            buf.setLength(0);

            for (int j = 0; j < parts.length; j++) {
                String part = parts[j].trim();

                // Field names match in any case and are upper-cased before the lookup.
                if ((part.equalsIgnoreCase("UNIT_CODE"))
                        || (part.equalsIgnoreCase("UNIT_NUM"))
                        || (part.equalsIgnoreCase("UNIT_NAME"))) {
                    buf.append(
                            this.unitScope.getRecord(i).getField(
                                    part.toUpperCase()));
                } else if ((part.charAt(0) == '\'')
                        && (part.charAt(part.length() - 1) == '\'')) {
                    buf.append(part.substring(1, part.length() - 1));
                }
            }

            // The item's code is the UNIT_ID, which UnitComboItemListener and setUnitIds use to
            // match items.
            CodeValue cv = new CodeValue(unitId, buf.toString());
            vector.add(cv);
        }

        this.unitCombo.setModel(new DefaultComboBoxModel(vector));
        // Selecting the blank item fires the item listener, which clears the selected units and
        // runs the query again.
        this.unitCombo.setSelectedIndex(0);
    }

    /**
     * Returns the panel's own record set, so changes made through it affect later lookups and
     * combo rebuilds.
     */
    public RecordSet getUnitScope() {
        return this.unitScope;
    }

    /**
     * Replaces the scope with a copy of rs and rebuilds the combo, which also resets the unit
     * selection.
     */
    public void setUnitScope(RecordSet rs) {
        // The old records are removed before loading, so the result holds only the records of rs.
        this.unitScope.clear();

        try {
            RecordSetHelper.loadFromRecordSet(this.unitScope, rs);
        } catch (InterruptedException rex) {
        }

        refreshUnitScope();
    }

    /**
     * All or nothing: if any id is missing from unitScope it returns false and leaves the current
     * selection unchanged. A null or empty array clears the selection and returns true.
     */
    public boolean setUnitIds(BigDecimal[] unitIds) {
        if ((unitIds == null) || (unitIds.length == 0) || (this.unitScope == null)) {
            this.unitTypes = null;
            this.unitIds = null;

            return true;
        }

        // Unit types are gathered into a new array first, so a missing id leaves the current
        // selection untouched.
        String[] unitTypex = new String[unitIds.length];

        for (int i = 0; i < unitIds.length; i++) {
            BigDecimal unitId = unitIds[i];
            int idx = this.unitScope.locate(0, "UNIT_ID", unitId, 0);

            if (idx >= 0) {
                unitTypex[i] = this.unitScope
                        .getRecord(idx).getField("UNIT_TYPE")
                        .getString();
            } else {
                return false;
            }
        }

        // The given array itself is stored, so a new array passed later counts as a change for the
        // UNIT pivot check.
        this.unitTypes = unitTypex;
        this.unitIds = unitIds;

        // With exactly one unit the combo is moved to match. That fires the item listener, which
        // sets the same unit and runs the query again.
        if (unitIds.length == 1) {
            int unitIdx = -1;

            // Searches the combo items for the one whose code equals the single id.
            for (int i = 0; i < this.unitCombo.getModel().getSize(); i++) {
                CodeValue cv = (CodeValue) this.unitCombo.getModel().getElementAt(
                        i);

                if ((cv.code != null) && (cv.code.equals(unitIds[0]))) {
                    unitIdx = i;

                    break;
                }
            }

            // When the id has no combo item, for example because refreshUnitScope has not run
            // since it was added, the combo is left as it is. Selecting the index already shown
            // fires no item event.
            if (unitIdx >= 0) {
                this.unitCombo.setSelectedIndex(unitIdx);
            }
        }

        return true;
    }

    /**
     * Same all-or-nothing rule for one id. A null id makes locate find nothing and returns false.
     */
    public boolean setUnitId(BigDecimal unitId) {
        return setUnitIds(new BigDecimal[] { unitId });
    }

    public void setDays(int days) {
        // Negative values are ignored. Zero is accepted.
        if (days < 0) {
            return;
        }

        // The new days value is sent with a new query at once.
        this.days = days;

        sendEvent(null);
    }

    /**
     * Only the panels change. No query is sent.
     */
    public void setSummaryVisible(boolean visible) {
        this.summaryVisible = visible;
        applyVisibility();
    }

    public void setDetailVisible(boolean visible) {
        this.detailVisible = visible;
        applyVisibility();
    }

    public void setMultiRowsEnabled(boolean enabled) {
    }

    /**
     * pssCriteria replaces the product keys when given. Null reuses the last product, so the query
     * repeats with the current options.
     */
    public void sendEvent(HashMap<String, Object> pssCriteria) {
        // When a map is given, all four keys are read, so a missing key sets its field to null.
        if (pssCriteria != null) {
            this.prodId = ((BigDecimal) pssCriteria.get("PROD_ID"));
            this.prodClsId = ((BigDecimal) pssCriteria.get("PROD_CLS_ID"));
            this.colorId = ((BigDecimal) pssCriteria.get("COLOR_ID"));
            this.edition = ((String) pssCriteria.get("EDITION"));
        }

        // No query is sent when no unit is selected, when both product and class are null or zero,
        // or when no quantity type is visible. The display is cleared instead.
        if ((this.unitIds == null) || (this.unitIds.length == 0)
                || (((this.prodId == null) || (this.prodId
                .compareTo(BigDecimal.ZERO) == 0)) && ((this.prodClsId == null) || (this.prodClsId
                .compareTo(BigDecimal.ZERO) == 0)))
                || ((!this.purchQtyVisible) && (!this.salesQtyVisible)
                && (!this.retailQtyVisible) && (!this.marketQtyVisible)
                && (!this.stkOnHandVisible) && (!this.expdVisible)
                && (!this.inTranVisible) && (!this.bkdVisible)
                && (!this.cmtdVisible) && (!this.acblVisible))) {
            this.eventDelayer.reset();
            clearSummaryValues();
        } else {
            HashMap criteria = new HashMap();

            // Keys are read by the remote service and mirrored in the transaction dialog criteria.
            criteria.put("UNIT_TYPE", this.unitTypes);
            criteria.put("UNIT_ID", this.unitIds);

            criteria.put("PU_QTY", Boolean.valueOf(this.purchQtyVisible));
            criteria.put("SL_QTY", Boolean.valueOf(this.salesQtyVisible));
            criteria.put("RT_QTY", Boolean.valueOf(this.retailQtyVisible));
            criteria.put("MKT_QTY", Boolean.valueOf(this.marketQtyVisible));
            criteria.put("STK_ON_HAND", Boolean.valueOf(this.stkOnHandVisible));
            criteria.put("QTY_EXPD", Boolean.valueOf(this.expdVisible));
            criteria.put("QTY_IN_TRAN", Boolean.valueOf(this.inTranVisible));
            criteria.put("QTY_BKD", Boolean.valueOf(this.bkdVisible));
            criteria.put("QTY_CMTD", Boolean.valueOf(this.cmtdVisible));
            criteria.put("QTY_ACBL", Boolean.valueOf(this.acblVisible));

            criteria.put("DAYS", Integer.valueOf(this.days));

            criteria.put("PROD_CLS_ID", this.prodClsId);
            criteria.put("PROD_ID", this.prodId);
            criteria.put("COLOR_ID", this.colorId);
            criteria.put("EDITION", this.edition);

            // Goes through the delayer, so the result arrives later and only the newest criteria
            // within the delay are queried.
            this.eventDelayer.postEvent(criteria);
        }
    }

    /**
     * Shared helper that opens popupMenu where the platform's popup gesture occurs on component.
     */
    private static void attachPopupMenu(Component component,
                                        final JPopupMenu popupMenu) {
        component.addMouseListener(new MouseAdapter() {
            // The popup trigger comes on press on some platforms and on release on others, so both
            // are checked.
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            private void showPopup(MouseEvent e) {
                // The menu opens at the mouse position within the clicked component.
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }
}
