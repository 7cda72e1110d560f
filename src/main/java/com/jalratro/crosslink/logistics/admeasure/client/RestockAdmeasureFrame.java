/*
 * Client window for building and saving a restock allocation plan. The user picks a delivery
 * warehouse and a contract kind, then lists the receiving units: customers under a sales contract
 * (batchMode) or shops under an internal contract. The user asks the server for restock
 * suggestions and moves chosen suggestion lines into per-unit allocation lines and per-product
 * plan lines, which are stored through the AdmeasurePlan remote service. Chosen lines flow from
 * suggestionDataSet into tempDataSet, whose RCMD_QTY column listener copies each one into
 * resultDataSet, while copyToAllocation keeps one product line in allocDataSet2. Remote calls run
 * on two background workers whose hooks apply results on the event thread, and the shared flags
 * modified, batchMode, ignoreEvents and allowUnitEdit steer the many listeners; updateButtonStates
 * must be called after every change so actions and field locks follow the data.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.internalbusiness.config.intf.IbcType;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.sales.config.intf.SlcType;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.util.PatternedCodeTable;

//订货配货单
/**
 * <p>
 * Title: 供销通配货单管理
 * </p>
 * <p>
 * Description: 供销通订货配货单管理
 * </p>
 */
public class RestockAdmeasureFrame extends FunctionFrame {
    /**
     * Its state becomes the PROGRESS flag, "T" when ticked and "F" otherwise, that GenerateAction
     * sends with the plan. updateButtonStates unticks and disables it when the user lacks the
     * check permission that matches the current contract kind.
     */
    private JCheckBox detailCheckBox;

    private JPanel toolBarLayoutPanel;

    private JPanel adpNumPanel;

    private JLabel adpNumLabel;
    /**
     * Lists the saved plan numbers after a blank first entry, so index 0 always means a new,
     * unsaved plan. Every selection call fires AdpNumLookupActionListener, which reloads the
     * chosen plan into the data sets.
     */
    private JdbComboBox modeComboBox;

    /**
     * Opens perspectivePopupMenu, whose three items jump the tab pane to the receiving unit,
     * suggestion or result tab.
     */
    private JButton perspectiveButton;

    private JPopupMenu perspectivePopupMenu;

    private ButtonGroup perspectiveGroup;

    private JMenuItem firstPerspectiveMenuItem;
    /**
     * Second perspective item; PerspectiveMenuItemActionListener maps it to the suggestion tab by
     * comparing the event source with this field.
     */
    private JMenuItem menuItem;

    private JButton allocateAllButton;

    private JMenuItem resultMenuItem;

    private JSplitPane mainSplitPane;

    private JPanel headerPanel2;
    /**
     * Bottom half of mainSplitPane; it holds the receiving unit card panel, the suggestion tab and
     * the result tab, in that order.
     */
    private JTabbedPane tabbedPane;

    private JLabel caLabel;

    private JPanel caPanel;
    /**
     * Delivery warehouse number bound to masterDataSet. Its trimmed text, not the data set value,
     * is what the required checks and the "receiver must differ from warehouse" checks compare
     * against.
     */
    private JdbTextField warehNumField;
    /**
     * Find button bound to the same WAREH_NUM column as the field beside it.
     */
    private JdbButton actionButton;

    private JLabel vendeeLabel;

    private JdbTextField vendeeField;

    private JLabel shopLabel;
    /**
     * Sales contract type picker bound to SLC_TYPE_DESC. It shares grid cell 11 with ibcTypeBox
     * and is visible only in batch mode.
     */
    private JdbComboBox codeComboBox;

    private JPanel mainPanel;

    private JLabel codeLabel;
    /**
     * Internal contract type picker bound to IBC_TYPE_DESC, visible only when batchMode is off.
     */
    private JdbComboBox ibcTypeBox;

    private JLabel docTypeLabel;
    /**
     * Holds the two CodeValue entries SLC_TYPE and IBC_TYPE; DocTypeComboItemListener turns the
     * selected code into batchMode and swaps the card and pickers.
     */
    private JComboBox docTypeComboBox;

    private JdbTextField             textField;
    /**
     * Single receiver box. When ticked, the receiving unit columns are hidden and only one
     * customer or shop row may be added; updateButtonStates unticks and disables it once either
     * list holds more than one row.
     */
    private JCheckBox caCheckBox;

    private JLabel qtyLabel;

    private JdbTextField numTextField;

    private JdbButton browseButton;

    private JLabel dateLabel;

    private JdbTextField dateField;

    private JdbTextField remarkField;

    private JLabel vdeWarehNameLabel;

    private JdbButton vdeWarehNumFindButton;

    private JdbTextField codeField;

    private JPanel ratioPanel;

    private JLabel remarkLabel;

    private JPanel buttonPanel;

    private JPanel normalPanel;

    private JLabel ibcLabel;

    private JdbTextField ibcField;

    private JdbButton ibcButton;

    private JLabel ibcRemarkLabel;

    private JdbTextField ibcRemarkField;

    /**
     * Switches cardPanel between the "vendeePanel" card (customers, batch mode) and the
     * "shopPanel" card (shops).
     */
    private CardLayout cardLayout;
    private JdbButton lookupButton;
    private JPanel cardPanel;

    private JPanel                   contentPanel;

    private JPanel summaryPanel;

    private JPanel bodyPanel;

    private JToolBar toolBar;

    private JButton addRowButton;

    private JButton resultClearButton;

    private JButton suggestRefreshButton;

    private JButton addProductButton;

    private TableScrollPane detailScrollPane;

    private JdbTable vendeeTable;

    private JToolBar shopToolBar;

    private JButton shopNewButton;

    private JButton shopBatchButton;

    private JButton shopDeleteButton;

    private JButton ibcTypeButton;
    private TableScrollPane tableScrollPane;

    private JdbTable shopTable;

    private JSplitPane splitPane;

    private JPanel lineTabPanel;

    private JPanel secondPerspectivePanel;

    private JSplitPane suggestionSplitPane;

    private JPanel modePanel;

    private JToolBar suggestionToolBar;

    private JButton actionButton2;

    private JButton suggestionCalcButton;

    private JButton suggestionClearButton;
    /**
     * Switches the suggestion table between the plain suggestion rows and the adpDtlTdDataSet
     * cross-tab; both select actions also branch on it to decide whether they move one row or a
     * whole group.
     */
    private JCheckBox spreadCheckBox;

    private JPanel optionPanel;

    /**
     * Its condition tree is sent under the key "filter" with every suggestion refresh.
     */
    private DataSetFilterPanel filterPanel;

    private TableScrollPane suggestScrollPane;
    private JdbTable suggestionTable;

    private JLabel modeLabel;
    /**
     * Dynamic and static mode are exclusive through buttonGroup; the choice decides the MODE value
     * and which option values fillRestockParams sends.
     */
    private JRadioButton dynamicModeRadio;

    private ButtonGroup modeButtonGroup;
    private JRadioButton staticModeRadio;
    private ButtonGroup buttonGroup;

    private JLabel sellDaysLabel;
    /**
     * Number of past sales days. fillRestockParams turns it into the FROM_DATE and TO_DATE range,
     * and validateDetails requires at least 1 in dynamic mode.
     */
    private JSpinner sellDaysSpinner;
    /**
     * Decides whether the sales day range ends now (today included) or on yesterday.
     */
    private JCheckBox includeTodayCheck;

    private JPanel optionCardPanel;

    private CardLayout optionCardLayout;

    private JPanel dynamicOptionPanel;

    private JPanel staticOptionPanel;
    /**
     * Static mode stock policy: minimum sends STK_TYPE "MIN_STK", best sends "BEST_STK"; both
     * belong to sizeModeGroup.
     */
    private JRadioButton minStockRadio;
    private JRadioButton bestStockRadio;

    private ButtonGroup sizeModeGroup;

    private JLabel intervalDaysLabel;
    /**
     * Sent as INV_DAYS in dynamic mode; validateDetails refuses values below 1.
     */
    private JSpinner intervalDaysSpinner;

    private JLabel maxLabel;
    /**
     * Sent as RSV_DAYS in dynamic mode; zero is accepted, negative values are refused.
     */
    private JSpinner reservedDaysSpinner;

    private JLabel stepLabel;
    /**
     * Sent as TREND in dynamic mode; validateDetails reads it as a float and refuses anything
     * below 1.
     */
    private JSpinner trendSpinner;
    /**
     * Sent as the STK_ADDED Boolean in dynamic mode.
     */
    private JCheckBox stockAddedBox;

    private JPanel suggestionMainPanel;

    private JPanel resultTabPanel;

    private JToolBar resultToolBar;

    private JButton resultRefreshButton;

    private JButton refreshAllButton;

    /**
     * Shield box: while ticked it shows filterPanel2 and makes refilterData apply those conditions
     * to the result rows. It is hidden while the results are grouped by receiving unit.
     */
    private JCheckBox autoRefilterCheck;
    /**
     * Captioned as spread out. It binds the result table to the groupedDataSet cross-tab and
     * changes how deleting a result line matches the chosen and plan lines.
     */
    private JCheckBox groupByRcvUnitCheckBox;

    private JPanel paramPanel;

    /**
     * Background helper for the first load, saving and suggestion refreshes. Each job sets the
     * worker and hook, and every hook clears hook, corrector and resumer before using the result
     * so they cannot fire for a later job.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private JPanel lineTabPanel2;

    /**
     * Shield conditions, matched row by row by AdpDtlAllocDataSetRowFilterListener when canceled
     * is false.
     */
    private DataSetFilterPanel filterPanel2;

    // Data sets & data adapter
    private StorageDataSet adpMasterDataSet;

    /**
     * Same object as vendeeDataSet; initComponents assigns both names in one statement, as it does
     * for each adp* alias.
     */
    private StorageDataSet adpRcvUnitDataSet;

    /**
     * Same object as shopDataSet.
     */
    private StorageDataSet adpShopDataSet;

    /**
     * Same object as historyDataSet, the receiving unit summary.
     */
    private StorageDataSet adpAllocDataSet;

    /**
     * Same object as resultDataSet after the name swap in initComponents: the per-unit,
     * per-product lines.
     */
    private StorageDataSet adpDtlAllocDataSet;

    /**
     * Same object as suggestionDataSet.
     */
    private StorageDataSet adpDetailDataSet;

    /**
     * Same object as adpDtlTdDataSet, the cross-tab over suggestions.
     */
    private TdDataSet adpDetailTdDataSet;

    /**
     * Same object as tempDataSet, the chosen lines.
     */
    private StorageDataSet dtlAllocDataSet;

    /**
     * Same object as adpDetailTd.
     */
    private TdDataSet dtlAllocTdDataSet;

    private TableScrollPane lineScrollPane2;
    /**
     * Shows resultDataSet, or groupedDataSet while groupByRcvUnitCheckBox is ticked; the row count
     * of whichever set it shows feeds resultCountLabel.
     */
    private JdbTable resultTable;

    private JPanel footerFillerPanel;

    private JLabel lineLabel;
    private JdbLabel resultCountLabel;

    private JPanel rowCountPanel;

    private JPanel bottomPanel2;

    private JPanel summaryPanel2;

    private JdbTable adpDtlTable;

    private TableScrollPane lineScrollPane;

    private JPanel bottomPanel;
    /**
     * Captioned group by receiving unit. While ticked, the receiving unit list is shown and
     * syncReceiveUnits and refilterData act; unticked, both return early or let every row through.
     */
    private JCheckBox filterOnChangeCheck;

    /**
     * Left side holds the receiving unit list, right side the result lines; the divider has size 0
     * until grouping by receiving unit is turned on.
     */
    private JSplitPane resultSplitPane;

    private JPanel recordPanel;

    private TableScrollPane resultRcvScrollPane;

    private JdbTable resultRcvTable;
    /**
     * Current account display fed by sendCaEvent; visible only while caSendBox is ticked.
     */
    private CaInfoPanel caInfoPanel;
    /**
     * Offered only in batch mode while grouping by receiving unit; ticking it shows caInfoPanel
     * and loads the current unit's account.
     */
    private JCheckBox caSendBox;
    /** 主数据集*/
    private StorageDataSet masterDataSet;

    /**
     * Second background helper, used by the generate, remove and plan refresh actions, so a plan
     * reload can run while wireWorker is busy.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();
    /**
     * Customers receiving goods when the contract is a sales contract (batch mode).
     */
    private StorageDataSet vendeeDataSet;
    /**
     * Shops receiving goods under an internal contract.
     */
    private StorageDataSet shopDataSet;
    /**
     * After the swap in initComponents this is the per receiving unit and product set with QTY and
     * RCMD_QTY; it carries the shield row filter and the delete cascade listener.
     */
    private StorageDataSet resultDataSet;

    /**
     * After the swap this is the per-product plan set with PLAN_QTY and REMARKS; copyToAllocation
     * adds its lines and removeUnmatchedAllocs prunes them.
     */
    private StorageDataSet allocDataSet2;

    /**
     * Cross-tab view over resultDataSet grouped by class, unit, color and edition with one QTY
     * column per spec value.
     */
    private TdDataSet groupedDataSet;
    /**
     * Suggestion lines loaded by refreshStockQuantities. Inserts and deletes are switched off, and
     * code switches delete on only around the few deletions it makes.
     */
    private StorageDataSet suggestionDataSet;

    /** 配货方案是否在多用户间共享*/
    private boolean autoSave = true;

    private boolean readyToMerge;

    /**
     * Cross-tab over suggestionDataSet while spreadCheckBox is ticked; the spread select actions
     * read the unit, class, color and edition of its current row to pick the group to move.
     */
    private TdDataSet adpDtlTdDataSet;

    /**
     * Chosen lines, one per receiving unit and product. Setting RCMD_QTY here copies the line into
     * resultDataSet through DtlAllocDataSetRcmdQtyColumnChangeListener.
     */
    private StorageDataSet tempDataSet;

    /**
     * Cross-tab configured like adpDtlTdDataSet; its insert and delete switches are always toggled
     * together with tempDataSet's.
     */
    private TdDataSet adpDetailTd;

    /**
     * Sales contract types; pick list source for SLC_TYPE_DESC.
     */
    private StorageDataSet auxDataSet;
    private StorageDataSet detailDataSet;
    private StorageDataSet slcTypeDataSet;
    /**
     * Colors loaded from ColorHelper; pick list source for the color code and name columns of
     * every line set.
     */
    private StorageDataSet caDataSet;
    /**
     * Edition codes; pick list source for EDITION_DESC.
     */
    private StorageDataSet codeDataSet;
    /**
     * Specs; pick list source for the spec code, number and name columns.
     */
    private StorageDataSet batchDataSet;

    private StorageDataSet extraDataSet;
    /**
     * Internal contract types; pick list source for IBC_TYPE_DESC.
     */
    private StorageDataSet ibcTypeDataSet;

    /**
     * Pick list source for the BRAND_NAME columns.
     */
    private StorageDataSet brandDataSet;
    /**
     * Receiving unit summary built by syncReceiveUnits from resultDataSet. The user cannot edit
     * it, and moving through its rows refilters the result lines.
     */
    private StorageDataSet historyDataSet;

    /**
     * Texts from the Res bundle in this class's package, such as the option labels, the single
     * receiver caption and the weight message.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(RestockAdmeasureFrame.class.getPackage().getName()
                    + ".Res");

    /**
     * Argument of putEnabledFilter; both values lead to the same filter.
     */
    private enum ContractType { SLC_TYPE, IBC_TYPE }

    /**
     * Asks the CurrentAccount service for the account of this owner, the given unit and caType,
     * and returns CR_BAL minus DB_BAL of the first record, or zero when no record comes back. For
     * example 500 credit and 120 debit give 380; a debit above the credit gives a negative
     * balance.
     */
    private BigDecimal getAccountBalance(BigDecimal shopId){
                RMIProxy proxy = null;
                boolean success = false;
                proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
                CurrentAccount currentAccount = proxy.newStub(CurrentAccount.class);
                VariantHolder faultHolder = new VariantHolder();

                VariantHolder recordSetHolder = new VariantHolder();
                recordSetHolder.value = new RecordSet();

                BigDecimal accountBalance = BigDecimal.ZERO;

                // The key order ownerId, unit, account type is what CurrentAccount.get receives.
                Object[] params = {ownerId, shopId, caType};
                try {
                            // A false result turns the fault text into a RemoteException, which
                            // the catch below rewraps.
                            success = currentAccount.get(params, recordSetHolder, faultHolder);
                            if (!success) {
                                    throw new RemoteException((String) faultHolder.value);
                            }
                } catch (Exception e) {
                            // Every failure leaves as an unchecked RuntimeException carrying only
                            // the message, so callers such as syncReceiveUnits do not have to
                            // declare it.
                            throw new RuntimeException(e.getMessage());
                }

                RecordSet shopRs = (RecordSet) recordSetHolder.value;
                // Only the first record counts; an empty record set leaves the balance at zero.
                if(shopRs.recordCount() > 0) {
                            Record r = shopRs.getRecord(0);
                            accountBalance =  r.getField("CR_BAL").getNumber().subtract(r.getField("DB_BAL").getNumber());
                    } 

                return accountBalance;
    }

    private CloseAction closeAction = new CloseAction();

    /**
     * Listener of filterOnChangeCheck (group by receiving unit). It shows or hides the receiving
     * unit list and keeps the shield box, the CA box and the row filtering consistent with that
     * choice.
     */
    private class ResultGroupByRcvCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                // The table's pending edit is posted before the views are rebuilt, so the rebuild
                // works on stored rows.
                resultTable.getDataSet().post();
            } catch (DataSetException ex) {
                groupByRcvUnitCheckBox.setSelected(!groupByRcvUnitCheckBox.isSelected());
                // A failed post goes to the registered DataSet exception listeners, or is rethrown
                // when none are registered, and the rest of the handler is skipped.
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
                        groupByRcvUnitCheckBox.isSelected() ? groupedDataSet : resultDataSet, resultTable, ex));
                else
                    throw ex;
                return;
            }
            // Rebinds the result table to its current view (cross-tab or plain) before the list
            // panel changes.
            refreshDetailView();
            if (filterOnChangeCheck.isSelected()) {
                recordPanel.setVisible(true);
                resultSplitPane.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
                // Grouping and shielding exclude each other: doClick runs the shield box's item
                // listener, which hides filterPanel2.
                if (autoRefilterCheck.isSelected()) {
                    autoRefilterCheck.doClick();
                }
                // The CA box appears only for sales contracts.
                caSendBox.setVisible(batchMode);
                autoRefilterCheck.setVisible(false);
                // true rebuilds the whole receiving unit list from every result line rather than
                // adding one unit.
                syncReceiveUnits(true, false);
            } else {
                recordPanel.setVisible(false);
                resultSplitPane.setDividerSize(0);
                resultSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
                // Unticking through doClick runs ResultCaCheckItemListener, which hides
                // caInfoPanel.
                if (caSendBox.isSelected()) {
                    caSendBox.doClick();
                }
                caSendBox.setVisible(false);
                autoRefilterCheck.setVisible(true);
                // Passing true sets canceled, so the row filter lets every result line through
                // again.
                refilterData(true);
            }
            resultSplitPane.resetToPreferredSizes();
        }
    }

    /**
     * Attached to historyDataSet. Moving to another receiving unit reapplies the result filter
     * and, with the CA box ticked, reloads the account panel. It stays quiet while ignoreEvents or
     * allowUnitEdit is set, so programmatic rebuilds and moves do not trigger it.
     */
    private class ResultRcvDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent e) {
            if (ignoreEvents || allowUnitEdit) {
                return;
            }
            // false clears canceled, so the filter goes back to matching filterPanel2.
            refilterData(false);
            if (caSendBox.isSelected())
                sendCaEvent();
        }
    }

    /**
     * Shows the shield conditions only while the shield box is ticked.
     */
    private class ResultShieldCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (autoRefilterCheck.isSelected()) {
                filterPanel2.setVisible(true);
            } else {
                filterPanel2.setVisible(false);
            }
        }
    }

    /**
     * Listener of groupByRcvUnitCheckBox: switches the result table between resultDataSet and the
     * groupedDataSet cross-tab built over it.
     */
    private class ResultSpreadedCheckActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            try {
                // A pending edit must be posted before the table's data set is replaced.
                resultTable.getDataSet().post();
            } catch (DataSetException ex) {
                // On a failed post the box is set back to its previous state and the error is
                // reported, or rethrown when no listener is registered.
                groupByRcvUnitCheckBox.setSelected(!groupByRcvUnitCheckBox.isSelected());
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(resultDataSet, resultTable, ex));
                else
                    throw ex;
                return;
            }
            if (groupByRcvUnitCheckBox.isSelected()) {
                groupedDataSet.setDataSet(resultDataSet);
                resultTable.setDataSet(groupedDataSet);
            } else {
                // groupedDataSet is detached from resultDataSet while the plain view is shown.
                groupedDataSet.setDataSet(null);
                resultTable.setDataSet(resultDataSet);
            }
            // Going to the current row again places the table's cursor in the newly bound view.
            resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
        }
    }

    /**
     * Saves the plan: builds delta record sets from the five plan data sets, sends them to
     * AdmeasurePlan.add or modify on wireWorker, then writes the returned deltas back and
     * reselects the plan in the combo box.
     */
    private class SaveAction extends AbstractAction {
        public SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(
                    getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
            byte mode;
            // The warehouse and receiving unit checks run before anything changes; a job still
            // running on wireWorker also blocks saving, silently.
            if (!validateVdeWarehouse() || !validateBeforeSave()) {
                return;
            }
            if (!wireWorker.isIdle()) {
                return;
            }

            // Seven slots are sent; 0 to 4 hold the header, customers, shops, per-product plan
            // lines and per-unit lines, and 5 and 6 are sent as null.
            DeltaRecordSet deltas[] = new DeltaRecordSet[7];
            for (byte b = 0; b < deltas.length; b++) {
                deltas[b] = new DeltaRecordSet();
            }

            // Every plan saved here is stamped kind RS with BXI_ENABLED F, the same values
            // selectAdmeasurePlan filters the plan list by, so the plan shows up in the combo box
            // afterwards.
            masterDataSet.setString("ADP_KIND", "RS");
            masterDataSet.setString("BXI_ENABLED", "F");
            // 1 adds a new plan, 2 modifies the plan selected in the combo box
            mode = 1;
            DataSetHelper.saveToDeltaRecordSet(masterDataSet, deltas[0]);
            // Modify is chosen only when the header produced a delta and a saved plan is selected;
            // in every other case the plan is added as a new one.
            if (deltas[0].recordCount() > 0) {
                if (modeComboBox.getSelectedIndex() > 0) {
                    mode = 2;
                }
            }
            DataSetHelper.saveToDeltaRecordSet(vendeeDataSet, deltas[1]);
            DataSetHelper.saveToDeltaRecordSet(shopDataSet, deltas[2]);
            // allocDataSet2 and resultDataSet are the swapped sets: slot 3 gets the per-product
            // plan lines and slot 4 the per-unit lines.
            DataSetHelper.saveToDeltaRecordSet(allocDataSet2, deltas[3]);

            DataSetHelper.saveToDeltaRecordSet(resultDataSet, deltas[4]);

            deltas[5] = null;
            deltas[6] = null;

            // Final copies let the anonymous worker and hook read the deltas and the mode.
            final Object savedDeltas = deltas;
            final byte saveMode = mode;
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder vhId = new VariantHolder(), vhRecordSets = new VariantHolder(),
                        vhErrors = new VariantHolder();
                    AdmeasurePlan admeasurePlan = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                        .newStub(AdmeasurePlan.class);
                    if (saveMode == 1) {
                        if (!admeasurePlan.add(new Object[] { ownerId }, savedDeltas, vhId, vhRecordSets, vhErrors))
                            throw new RemoteException((String) vhErrors.value);
                    }else if (saveMode == 2) {
                        // The plan number passed to modify is the combo box text at the time the
                        // worker runs.
                        if (!admeasurePlan.modify(new Object[] { ownerId, modeComboBox.getSelectedItem().toString() }, savedDeltas,
                            vhId, vhRecordSets, vhErrors))
                            throw new RemoteException((String) vhErrors.value);
                        // After a modify, the second element of the returned id is kept in
                        // configKey so the hook can reselect that plan; after an add configKey
                        // keeps its previous value.
                        configKey = (String) ((Object[]) vhId.value)[1];
                    }

                    // The returned array is read by the hook in the same slot order as the deltas
                    // sent.
                    return vhRecordSets.value;
                }
            });
            final byte mode1 = mode;
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // Clearing the callbacks first keeps them from firing for the next job on the
                    // shared wireWorker.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    // Each non-null slot writes the server's returned delta back into the matching
                    // data set.
                    if (((Object[]) result)[0] != null) {
                        DataSetHelper.backfillFromDeltaRecordSet(masterDataSet, (DeltaRecordSet) (((Object[]) result)[0]));
                    }

                    if (((Object[]) result)[1] != null) {
                        DataSetHelper.backfillFromDeltaRecordSet(vendeeDataSet,
                            (DeltaRecordSet) (((Object[]) result)[1]));
                    }

                    if (((Object[]) result)[2] != null) {
                        DataSetHelper.backfillFromDeltaRecordSet(shopDataSet, (DeltaRecordSet) (((Object[]) result)[2]));
                    }

                    if (((Object[]) result)[3] != null) {
                        DataSetHelper.backfillFromDeltaRecordSet(allocDataSet2,
                            (DeltaRecordSet) (((Object[]) result)[3]));
                    }

                    if (((Object[]) result)[4] != null) {
                        DataSetHelper.backfillFromDeltaRecordSet(resultDataSet,
                            (DeltaRecordSet) (((Object[]) result)[4]));
                    }

                    // Mode 1 selects the last listed plan and mode 2 the plan named configKey; the
                    // selection fires AdpNumLookupActionListener, which reloads the plan from the
                    // server.
                    selectAdmeasurePlan(mode1, configKey);

                    // The frame counts as unchanged once the save hook has run.
                    modified = false;
                    updateButtonStates();
                }
            });

            wireWorker.start();
        }
    }

    /**
     * Adds several shops at once from the unit selection dialog.
     */
    private class ShopBatchAction extends AbstractAction {
        public ShopBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!shopDataSet.isOpen()) {
                return;
            }
            RecordSet returnValue;
			
            try {
				
                // The dialog lists this owner's SH units; null means the user cancelled, and then
                // no row is inserted though the frame is still marked modified below.
                if ((returnValue = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, ownerId, "SH",
                    null, true, true)) != null) {
                    // A new empty row without SHOP_ID is cancelled rather than posted, so it
                    // cannot fail validation; any other edit is posted before the batch starts.
                    if (shopDataSet.isEditingNewRow() && shopDataSet.isNull("SHOP_ID")) {
                        shopDataSet.cancel();
                    } else {
                        shopDataSet.post();
                    }
                    int recordCount = returnValue.recordCount();
                    for (int i = 0; i < recordCount; i++) {
                        Record rec = returnValue.getRecord(i);
                        currentRecord = rec;
                        // Inserting runs AdpShopDataSetEditListener, which demands a warehouse and
                        // an internal contract type; setting SHOP_NUM then runs
                        // AdpShopNumColumnChangeListener, which looks up SHOP_ID, SHOP_NAME and
                        // WEIGHT.
                        shopDataSet.insertRow(false);
                        shopDataSet.setString("SHOP_NUM", rec.getField("UNIT_NUM").getString());
                        shopDataSet.post();
                    }
                }
                modified = true;
                updateButtonStates();
            }  catch (DataSetException ex) {
                // Data set errors go to the registered exception listeners with the shop table as
                // the component, or are rethrown when none are registered.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                        new ExceptionEvent(shopDataSet, shopTable, ex));
                } else
                    throw ex;
            }
        }
    }

    /**
     * Empties the shop list together with every suggestion, chosen and result line through
     * clearAllDataSets.
     */
    private class ShopClearAction extends AbstractAction {
        public ShopClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // Nothing happens on a closed set, or on an empty one that is not inserting a row.
            if (!shopDataSet.isOpen() || (shopDataSet.isEmpty() && !shopDataSet.isEditingNewRow())) {
                return;
            }
            clearAllDataSets();
            modified = true;
            updateButtonStates();
        }
    }

    /**
     * Deletes the current shop and every suggestion, chosen and result line addressed to it.
     */
    private class ShopDeleteAction extends AbstractAction {
        public ShopDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!shopDataSet.isOpen() || (shopDataSet.isEmpty() && !shopDataSet.isEditingNewRow())) {
                return;
            }
            deleteShopRows();
            modified = true;
            updateButtonStates();
        }
    }

    /**
     * Starts a blank shop row; the edit listener demands a warehouse and contract type before the
     * row is inserted.
     */
    private class ShopNewAction extends AbstractAction {
        public ShopNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!shopDataSet.isOpen()) {
                return;
            }
            try {
                shopDataSet.insertRow(false);
                modified = true;
                updateButtonStates();
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                        new ExceptionEvent(shopDataSet, shopTable, ex));
                } else
                    throw ex;
            }
        }
    }

    /**
     * Listener of caCheckBox (single receiver): hides or shows the receiving unit columns in the
     * result and suggestion sets and rebinds both tables.
     */
    private class SingleReceiverCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            updateCaPanels();
            mainSplitPane.resetToPreferredSizes();
            // 0 is the visibility value the column definitions use for hidden columns, so ticking
            // the box hides the unit number and name and unticking shows them.
            int vc = caCheckBox.isSelected() ? 0 : 1;
            resultDataSet.getColumn("RCV_UNIT_NUM").setVisible(vc);
            resultDataSet.getColumn("RCV_UNIT_NAME").setVisible(vc);
            suggestionDataSet.getColumn("RCV_UNIT_NUM").setVisible(vc);
            suggestionDataSet.getColumn("RCV_UNIT_NAME").setVisible(vc);
            // Both tables are unbound and rebound after the visibility change; the choice of
            // cross-tab for the suggestion table here follows groupByRcvUnitCheckBox as well.
            resultTable.setDataSet(null);
            if (groupByRcvUnitCheckBox.isSelected()) {
                groupedDataSet.setDataSet(null);
                groupedDataSet.setDataSet(resultDataSet);
                resultTable.setDataSet(groupedDataSet);
            } else
                resultTable.setDataSet(resultDataSet);
            suggestionTable.setDataSet(null);
            if (groupByRcvUnitCheckBox.isSelected()) {
                adpDtlTdDataSet.setDataSet(null);
                adpDtlTdDataSet.setDataSet(suggestionDataSet);
                suggestionTable.setDataSet(adpDtlTdDataSet);
            } else
                suggestionTable.setDataSet(suggestionDataSet);
            updateButtonStates();
        }
    }

    /**
     * Keeps a suggestion's RCMD_QTY between 1 and the available quantity QTY_ACBL.
     */
    private class SuggestionDataSetRcmdQtyColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value)
            throws Exception, DataSetException {
            // An empty entry becomes 1.
            if (value.isNull()) {
                value.setBigDecimal(BigDecimal.ONE);
            } else {
                BigDecimal bd = value.getBigDecimal();
                // Zero or negative entries are refused with a message, and the value already
                // stored is kept.
                if (bd.compareTo(BigDecimal.ZERO) <= 0) {
                    JOptionPane.showMessageDialog(RestockAdmeasureFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("RCMD_QTY"), BigDecimal.ZERO),
                        getTitle(), 0);
                    value.setBigDecimal(set.getBigDecimal("RCMD_QTY"));
                } else if (bd.compareTo(set.getBigDecimal("QTY_ACBL")) > 0) {
                    JOptionPane.showMessageDialog(RestockAdmeasureFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("ADP_DTL_ALLOC.QTY"),
                            DataModel.getDefault().getCaption("WAREH_STK.QTY_ACBL")),
                        getTitle(), 0);
                    value.setBigDecimal(set.getBigDecimal("QTY_ACBL"));
                }
            }
        }
    }
    /**
     * busy, editing and loaded hold the results loadPermissions gets for RESTOCK_ADMEASURE,
     * INTERNAL_ORDER_CHECK and SALES_ORDER_CHECK.
     */
    private boolean busy = false;
    private boolean editing = false;
    private boolean loaded = false;

  /**
   * True until the first open has run, so internalFrameOpened loads data only once per frame.
   */
  private boolean attachPending = true;
    /**
     * Unsaved change flag: it enables save and cancel, disables new and plan refresh, locks plan
     * selection and triggers the save prompt on close.
     */
    private boolean modified = false;

    /**
     * Customer record from the batch dialog or the number lookup, used to fill VENDEE_ID,
     * VENDEE_NAME and WEIGHT; the change listener clears it after use.
     */
    private Record                   currentRecord2 = null; //单位记录

    /**
     * Warehouse chosen in the customer warehouse dialog; the change listener reuses it when the
     * typed number matches and clears it afterwards.
     */
    private Record                   lastRecord     = null; //单位记录

    // Temporary working variables
    private Record currentRecord = null;

    /**
     * Plan number returned by the last modify, used to reselect that plan after saving.
     */
    private String configKey = "";

    /**
     * Warehouse picked in the delivery warehouse dialog; AdpDataSetWarehNumColumnChangeListener
     * uses it instead of a second lookup when the number matches, then clears it.
     */
    private Record pendingRecord = null;

    /**
     * Compared with "VENDEE", "WAREHOUSE" and "VENDEE AND WAREHOUSE" to decide which argument the
     * unit dialogs get; it starts empty.
     */
    private String allocType = "";

    // 缓存设置属性值
    private String settingsText = "";

    /**
     * True when the document type is SLC_TYPE: customers are the receiving units and VE lookups
     * apply. False means shops and SH lookups.
     */
    private boolean batchMode;
    /**
     * Set while code rebuilds data so the master, navigation and document type listeners skip
     * their reactions.
     */
    private boolean ignoreEvents = false;

    /**
     * Set during the suggestion select actions: it skips the result QTY validation, keeps the
     * receiving unit navigation listener quiet and lets RCV_UNIT_NUM be changed outside a new row.
     */
    private boolean allowUnitEdit = false;

  /**
   * Starts a blank customer row; AdpVdeDataSetEditListener demands a warehouse and sales contract
   * type before it is inserted.
   */
  private class VendeeNewAction extends AbstractAction {

    public VendeeNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen())
        return;

      try {
        vendeeDataSet.insertRow(false);

        modified = true;

        updateButtonStates();
      } catch (DataSetException exception) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(vendeeDataSet, vendeeTable, exception));
        } else {
          throw exception;
        }
      }
    }
  }

  /**
   * Adds several customers from the unit selection dialog, one posted row each.
   */
  private class VendeeBatchAction extends AbstractAction {

    public VendeeBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen())
        return;

      try {
        RecordSet recordSet;
        int currentUnitType = 0;
      	
        // With allocType VENDEE or VENDEE AND WAREHOUSE the dialog gets "RESTOCK_ADMEASURE" as its
        // last argument, otherwise null.
        if (allocType.equals("VENDEE") || allocType.equals("VENDEE AND WAREHOUSE"))
              currentUnitType = 1;
      		
        if ((recordSet = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, ownerId, "VE", null, true, true, 
                                                                                                                currentUnitType == 1? "RESTOCK_ADMEASURE" : null)) != null) {
          // A new empty row without VENDEE_ID is cancelled instead of posted.
          if (vendeeDataSet.isEditingNewRow() && vendeeDataSet.isNull("VENDEE_ID"))
            vendeeDataSet.cancel();
          else
            vendeeDataSet.post();
          
          for (int i = 0, n = recordSet.recordCount(); i < n; ++i) {
            currentRecord2 = recordSet.getRecord(i);

            vendeeDataSet.insertRow(false);
            // Setting VENDEE_NUM runs AdpVdeDataSetVendeeNumColumnChangeListener, which fills
            // VENDEE_ID, VENDEE_NAME and WEIGHT from the unit and Vendee services.
            vendeeDataSet.setString("VENDEE_NUM", currentRecord2.getField("UNIT_NUM").getString());
            vendeeDataSet.post();
          }
        }
        
        modified = true;
        updateButtonStates();
      } catch (DataSetException exception) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(vendeeDataSet, vendeeTable, exception));
        } else {
          throw exception;
        }
      }
    }
  }

  /**
   * Deletes the current customer and every line addressed to a warehouse owned by that customer.
   */
  private class VendeeDeleteAction extends AbstractAction {

    public VendeeDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen()|| (vendeeDataSet.isEmpty() && !vendeeDataSet.isEditingNewRow()))
        return;

        deleteVendeeRows();

        modified = true;

        updateButtonStates();
    }
  }

  /**
   * Empties the customer list and all suggestion, chosen and result lines.
   */
  private class VendeeClearAction extends AbstractAction {

    public VendeeClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen() || (vendeeDataSet.isEmpty() && !vendeeDataSet.isEditingNewRow()))
        return;
      clearDetailDataSets();

      modified = true;

      updateButtonStates();
    }
  }

  /**
   * Asks the server for restock suggestions for the current warehouse, receiving units and
   * options, then fills in available stock per product and loads them into suggestionDataSet.
   */
  private class SuggestionRefreshAction extends AbstractAction {

    public SuggestionRefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // Old suggestions and chosen lines are dropped before validation, so a refused refresh still
      // leaves both lists empty.
      suggestionDataSet.empty();
      suggestionDataSet.reset();
      
      tempDataSet.empty();
      tempDataSet.reset();
      
      // validateDetails checks the receiving units and dynamic options; fillRestockParams repeats
      // the save checks and builds the request; either refusing stops here before any remote call.
      if (!validateDetails())
        return;

      HashMap params = new HashMap();
      if (!fillRestockParams(params))
        return;
      
      HashMap filters = new HashMap();
      filters.put("filter", filterPanel.buildFilterTree());
      
      // Local worker holding the two maps; it runs off the event thread.
      class RefreshWorker implements WireWorker.Worker {
        private HashMap params;
        HashMap filters;
      	
        public RefreshWorker(HashMap params_, HashMap filters_) {
          this.params = params_;
          this.filters = filters_;
        }

        public Object work() throws Throwable {
          VariantHolder plansHolder = new VariantHolder();
          plansHolder.value = new TransientRecordSet();
          VariantHolder errorTextHolder = new VariantHolder();

          // refreshRestockList fills plansHolder with the suggestion records; a false result
          // raises its error text, which skips the hook.
          if (!new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(AdmeasurePlan.class)
                  .refreshRestockList(params, filters, plansHolder, errorTextHolder))
            throw new RemoteException((String) errorTextHolder.value);

          // Wrapped in a one element array that the hook unpacks.
          RecordSet[] objectArray = new RecordSet[1];
          objectArray[0] = (RecordSet) plansHolder.value;
          return objectArray;
        }
      }

      wireWorker.setWorker(new RefreshWorker(params,filters));

      class RefreshHook implements WireWorker.Hook {

        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          RecordSet plansRecordSet = ((RecordSet[]) result)[0];

          // Runs on the event thread and makes one Stock call per suggestion before the set is
          // loaded.
          refreshStockQuantities(plansRecordSet);
          
          modified = true;

          updateButtonStates();
        }
      }

      wireWorker.setHook(new RefreshHook());
      wireWorker.start();
    }
  }

  /**
   * Moves the current suggestion, or in spread view every suggestion of the current cross-tab
   * row's group, into the chosen and plan lines.
   */
  private class SuggestionSelectAction extends AbstractAction {

    public SuggestionSelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/select.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
    }

    public void actionPerformed(ActionEvent e) {
    	
        // Needs a table selection, although the move itself uses the data set's current row.
        if (suggestionTable.getSelectedRows().length == 0)
            return;
    	
        try {
            // allowUnitEdit stays set for the whole move and is reset in finally, even when a step
            // throws.
            allowUnitEdit = true;
    		
      // Spread view: all suggestions sharing the current cross-tab row's class, color and edition
      // feed the plan lines; those of the same unit whose RCMD_QTY does not exceed QTY_ACBL become
      // chosen lines and are then deleted from the suggestions.
      if (spreadCheckBox.isSelected()) {
        addMatchingClassProducts();
      	
        allocateMatchingSpec();
        removeMatchingRecommendRows();      	
      }
      else
        if (checkRcmdQty(suggestionDataSet.getBigDecimal("RCMD_QTY"), suggestionDataSet.getBigDecimal("QTY_ACBL"))) {
          addCurrentUnitRow();
          addCurrentProduct();
          
          // Delete is switched on only for this one row.
          suggestionDataSet.setEnableDelete(true);
          suggestionDataSet.deleteRow();
          suggestionDataSet.setEnableDelete(false);
        }    	
        }
        finally {
            allowUnitEdit = false;
        modified = true;

        updateButtonStates();
        }
    }
  }

  /**
   * Moves every suggestion whose RCMD_QTY is within QTY_ACBL, or in spread view those in the
   * current cross-tab row's group, into chosen and plan lines, then deletes all such rows from the
   * suggestions.
   */
  private class SuggestionSelectAllAction extends AbstractAction {

    public SuggestionSelectAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/selectAll.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT_ALL"));
    }

    public void actionPerformed(ActionEvent e) {

        if (suggestionTable.getSelectedRows().length == 0)
            return;
    	
        try {
            allowUnitEdit = true;
      if (spreadCheckBox.isSelected()) {
        allocateSelectedUnit();                  
      	
        addSelectedClassProducts();
        
        // Deletes every remaining suggestion within its available quantity, not only the rows of
        // the selected group.
        removeZeroQtyRows();
      }
      else {
        allocateAllByUnit();
      	
        addUnderstockedProducts();
        
        removeZeroQtyRows();        
      }
        }
        finally {
            allowUnitEdit = false;
        modified = true;

        updateButtonStates();
        }
    }
  }

  /**
   * Listener of spreadCheckBox: switches the suggestion table between suggestionDataSet and the
   * adpDtlTdDataSet cross-tab built over it.
   */
  private class SuggestionSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      try {
        // A pending edit must be posted before the table's data set is replaced.
        suggestionTable.getDataSet().post();
      } catch (DataSetException exception) {
        // A failed post restores the box to its previous state and reports the error, or rethrows
        // when no listener is registered.
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
        
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(suggestionDataSet, suggestionTable, exception));
          return;
        } else {
          throw exception;
        }
      }
      
      if (spreadCheckBox.isSelected()) {
        adpDtlTdDataSet.setDataSet(suggestionDataSet);
        suggestionTable.setDataSet(adpDtlTdDataSet);
      }
      else {
        adpDtlTdDataSet.setDataSet(null);
        suggestionTable.setDataSet(suggestionDataSet);
      }
      
      // Going to the current row again places the cursor in the newly bound view.
      suggestionTable.getDataSet().goToRow(suggestionTable.getDataSet().getRow());
    }
  }
    
    /**
     * Account type read from the PS_CA_TYPE parameter; passed to CurrentAccount and to the CA
     * panel.
     */
    private String caType = null;

    // Adds the row to tempDataSet when not yet there, copying the given columns from suggestionDataSet.
    private void copyDetailColumns(String[] columnArray, DataRow currentRow) {
        tempDataSet.post(); // 添加首先更新
        // Inserts and deletes are opened on tempDataSet and its cross-tab only for this method and
        // closed again at its end.
        tempDataSet.setEnableInsert(true);
        adpDetailTd.setEnableInsert(true);
        this.tempDataSet.setEnableDelete(true);
        this.adpDetailTd.setEnableDelete(true);

        // currentRow is a key row of unit and product; a line already present is left unchanged,
        // so selecting the same suggestion twice adds one line.
        if (!tempDataSet.locate(currentRow, Locate.FIRST)) {
                tempDataSet.insertRow(false);
                int row = 0;
                int length = columnArray.length;

                // Columns are copied in tempDataSet's column order, where RCMD_QTY comes last, so
                // when its change listener copies the line into resultDataSet every other column
                // is already set. Columns missing from suggestionDataSet are skipped.
                for (row = 0; row < length; row++) {
                    if (suggestionDataSet.hasColumn(columnArray[row]) != null) {
                        int flag = tempDataSet.getColumn(columnArray[row]).getDataType();

                        // Only data type codes 10 and 16 are copied, with setBigDecimal and
                        // setString; other types stay unset. The row is posted after each copied
                        // column.
                        if (flag == 10) {
                            tempDataSet.setBigDecimal(columnArray[row], suggestionDataSet.getBigDecimal(columnArray[row]));
                        } else if (flag == 16) {
                            tempDataSet.setString(columnArray[row], suggestionDataSet.getString(columnArray[row]));
                        }
                        tempDataSet.post();
                    }
                }
        }
        tempDataSet.setEnableInsert(false);
        adpDetailTd.setEnableInsert(false);
        tempDataSet.setEnableDelete(false);
        this.adpDetailTd.setEnableDelete(false);
    }

    /**
     * Adds a per-product plan line for every suggestion whose RCMD_QTY is at most QTY_ACBL;
     * copyToAllocation skips products already planned.
     */
    private void addUnderstockedProducts() {
        // One key row is reused; only its PROD_ID changes per match.
        DataRow allocRow = createRow(DataSetType.ADP_DTL);
        int i = suggestionDataSet.rowCount();
        for (int j = 0; j < i; j++) {
            suggestionDataSet.goToRow(j);
            if (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0) {
                allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
                copyToAllocation(getColumnNames(allocDataSet2), allocRow);
            }
        }
    }

    /**
     * Adds the plan line for the current suggestion's product unless one already exists.
     */
    private void addCurrentProduct() {
        DataRow allocRow = createRow(DataSetType.ADP_DTL);
        allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
        copyToAllocation(getColumnNames(allocDataSet2), allocRow);
    }

    /**
     * Creates a chosen line for every suggestion within its available quantity, keyed by receiving
     * unit and product.
     */
    private void allocateAllByUnit() {
        DataRow allocRow = createRow(DataSetType.DTL_ALLOC);
        int i = suggestionDataSet.rowCount();

        for (int j = 0; j < i; j++) {
            suggestionDataSet.goToRow(j);
            if (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0) {
                allocRow.setBigDecimal("RCV_UNIT_ID", suggestionDataSet.getBigDecimal("RCV_UNIT_ID"));
                allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
                copyDetailColumns(getColumnNames(tempDataSet), allocRow);
            }
        }
    }

    /**
     * Creates chosen lines for suggestions that match the current cross-tab row's receiving unit,
     * class, color and edition and are within their available quantity.
     */
    private void allocateSelectedUnit() {
        BigDecimal rcvUnitId = adpDtlTdDataSet.getBigDecimal("RCV_UNIT_ID");
        BigDecimal prodClsId = adpDtlTdDataSet.getBigDecimal("PROD_CLS_ID");
        BigDecimal colorId = adpDtlTdDataSet.getBigDecimal("COLOR_ID");
        String edition = adpDtlTdDataSet.getString("EDITION");
        DataRow allocRow = createRow(DataSetType.DTL_ALLOC);
        int i = suggestionDataSet.getRowCount();

        for (int j = 0; j < i; j++) {
            suggestionDataSet.goToRow(j);
            // BigDecimal compareTo ignores scale, so ids 5 and 5.00 match.
            if ((suggestionDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcvUnitId) == 0)
                            && (suggestionDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prodClsId) == 0)
                            && (suggestionDataSet.getBigDecimal("COLOR_ID").compareTo(colorId) == 0)
                            && (suggestionDataSet.getString("EDITION").equals(edition))
                            && (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0)) {
                allocRow.setBigDecimal("RCV_UNIT_ID", suggestionDataSet.getBigDecimal("RCV_UNIT_ID"));
                allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
                copyDetailColumns(getColumnNames(tempDataSet), allocRow);
            }
        }
    }

    /**
     * Adds plan lines for every product of the current cross-tab row's class, color and edition
     * within its available quantity, whatever its receiving unit.
     */
    private void addSelectedClassProducts() {
        BigDecimal prodClsId = adpDtlTdDataSet.getBigDecimal("PROD_CLS_ID");
        BigDecimal colorId = adpDtlTdDataSet.getBigDecimal("COLOR_ID");
        String edition = adpDtlTdDataSet.getString("EDITION");
        DataRow allocRow = createRow(DataSetType.ADP_DTL);
        int i = suggestionDataSet.getRowCount();

        for (int j = 0; j < i; j++) {
            suggestionDataSet.goToRow(j);
            if ((suggestionDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prodClsId) == 0)
                            && (suggestionDataSet.getBigDecimal("COLOR_ID").compareTo(colorId) == 0)
                            && (suggestionDataSet.getString("EDITION").equals(edition))
                            && (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0)) {
                allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
                copyToAllocation(getColumnNames(allocDataSet2), allocRow);
            }
        }
    }

    /**
     * Creates the chosen line for the current suggestion's unit and product.
     */
    private void addCurrentUnitRow() {
        DataRow allocRow = createRow(DataSetType.DTL_ALLOC);
        allocRow.setBigDecimal("RCV_UNIT_ID", suggestionDataSet.getBigDecimal("RCV_UNIT_ID"));
        allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
        copyDetailColumns(getColumnNames(tempDataSet), allocRow);
    }

    /**
     * Same matching as allocateSelectedUnit: unit, class, color, edition, and RCMD_QTY not above
     * QTY_ACBL.
     */
    private void allocateMatchingSpec() {
        BigDecimal rcvUnitId = adpDtlTdDataSet.getBigDecimal("RCV_UNIT_ID");
        BigDecimal prodClsId = adpDtlTdDataSet.getBigDecimal("PROD_CLS_ID");
        BigDecimal colorId = adpDtlTdDataSet.getBigDecimal("COLOR_ID");
        String edition = adpDtlTdDataSet.getString("EDITION");
        DataRow allocRow = createRow(DataSetType.DTL_ALLOC);
        int i = suggestionDataSet.getRowCount();

        for (int j = 0; j < i; j++) {
            suggestionDataSet.goToRow(j);
            if ((suggestionDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcvUnitId) == 0)
                            && (suggestionDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prodClsId) == 0)
                            && (suggestionDataSet.getBigDecimal("COLOR_ID").compareTo(colorId) == 0)
                            && (suggestionDataSet.getString("EDITION").equals(edition))
                            && (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0)) {
                allocRow.setBigDecimal("RCV_UNIT_ID", suggestionDataSet.getBigDecimal("RCV_UNIT_ID"));
                allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
                copyDetailColumns(getColumnNames(tempDataSet), allocRow);
            }
        }
    }

    /**
     * Same matching as addSelectedClassProducts; used by the single select action.
     */
    private void addMatchingClassProducts() {
        BigDecimal prodClsId = adpDtlTdDataSet.getBigDecimal("PROD_CLS_ID");
        BigDecimal colorId = adpDtlTdDataSet.getBigDecimal("COLOR_ID");
        String edition = adpDtlTdDataSet.getString("EDITION");
        DataRow allocRow = createRow(DataSetType.ADP_DTL);
        int i = suggestionDataSet.getRowCount();

        for (int j = 0; j < i; j++) {
            suggestionDataSet.goToRow(j);
            if ((suggestionDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prodClsId) == 0)
                            && (suggestionDataSet.getBigDecimal("COLOR_ID").compareTo(colorId) == 0)
                            && (suggestionDataSet.getString("EDITION").equals(edition))
                            && (suggestionDataSet.getBigDecimal("RCMD_QTY").compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0)) {
                allocRow.setBigDecimal("PROD_ID", suggestionDataSet.getBigDecimal("PROD_ID"));
                copyToAllocation(getColumnNames(allocDataSet2), allocRow);
            }
        }
    }

    private void putProgressFlag(HashMap<String, Object> restockMap) throws Exception {
        // PROGRESS is "T" when the auto check box is ticked, "F" otherwise.
        if (detailCheckBox.isSelected()) {
            restockMap.put("PROGRESS", "T");
        } else {
            restockMap.put("PROGRESS", "F");
        }
    }

    // Puts a filter BXI_ENABLED = "F" into the map.
    private void putEnabledFilter(HashMap<String, Object> restockMap, ContractType contract) throws Exception {
        // The contract argument does not change the result; both callers get the same single
        // condition.
        ConditionTree filter = new ConditionTree();
        filter.setRoot(new ConditionJointNode("AND"));

        ConditionLeafNode enabledCondition = new ConditionLeafNode("BXI_ENABLED", 22, "=");
        enabledCondition.setString("F");
        filter.addChildLast(filter.getRoot(), enabledCondition);
        restockMap.put("filter", filter);
    }

    /**
     * Fills the refresh request: delivery warehouse, customer and shop id lists, mode options and
     * the sales date range. It returns false when the save checks fail or no receiving unit is
     * listed.
     */
    private boolean fillRestockParams(HashMap<String, Object> result) {  
        if(!validateBeforeSave()) return false;

        result.put("DELIV_WAREH_ID", masterDataSet.getBigDecimal("WAREH_ID"));
        ArrayList vendeeIdList = new ArrayList();
        // The row count comes from the table while the ids are read by moving through
        // vendeeDataSet, which leaves that set on its last row.
        int i = vendeeTable.getRowCount();
        for (int j = 0; j < i; j++) {
            vendeeDataSet.goToRow(j);
            vendeeIdList.add(vendeeDataSet.getBigDecimal("VENDEE_ID"));
        }

        result.put("VENDEE_ID_LIST", vendeeIdList);
        ArrayList shopIdList = new ArrayList();
        int  k = shopTable.getRowCount();
        for (int j = 0; j < k; j++) {
            shopDataSet.goToRow(j);
            shopIdList.add(shopDataSet.getBigDecimal("SHOP_ID"));
        }

        result.put("SHOP_ID_LIST", shopIdList);

        // No customer and no shop means no request, without a message here.
        if (vendeeIdList.size() == 0 && shopIdList.size() == 0) {
            return false;
        }

        // Dynamic mode sends the day and trend values; static mode sends only the stock policy.
        if (this.dynamicModeRadio.isSelected()) {
            result.put("MODE", "DYNAMIC");
            result.put("INV_DAYS", this.intervalDaysSpinner.getValue());
            result.put("RSV_DAYS", this.reservedDaysSpinner.getValue());
            result.put("TREND", this.trendSpinner.getValue());
            result.put("SELL_DAYA", this.sellDaysSpinner.getValue());
            result.put("STK_ADDED", this.stockAddedBox.isSelected());
        } else if (this.staticModeRadio.isSelected()) {
            result.put("MODE", "STATIC");
            if (this.minStockRadio.isSelected()) {
                result.put("STK_TYPE", "MIN_STK");
            } else if (this.bestStockRadio.isSelected()) {
                result.put("STK_TYPE", "BEST_STK");
            }
        }
    
        // Example with 7 sales days on the 20th: including today gives the 14th up to now,
        // excluding it gives the 13th up to the 19th, seven days either way. Calendar carries
        // negative day values into the previous month.
        Calendar cal = Calendar.getInstance();
        Date toDate = null;
        Date fromDate = null;
        Date currentDate = new Date();
        int count = Integer.parseInt(this.sellDaysSpinner.getValue().toString());
        if (this.includeTodayCheck.isSelected()) {
            cal.setTime(currentDate);
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) - (count - 1));
            fromDate = cal.getTime();
            // Both dates keep the current time of day; nothing is truncated to midnight here.
            toDate = Calendar.getInstance().getTime();
        } else {
            cal.setTime(currentDate);
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) - count);
            fromDate = cal.getTime();
            Calendar temp = Calendar.getInstance();
            temp.setTime(currentDate);
            temp.set(Calendar.DATE, temp.get(Calendar.DATE) - 1);
            toDate = temp.getTime();
        }
    
        result.put("FROM_DATE", fromDate);
        result.put("TO_DATE", toDate);  
        return true;
    }

    /**
     * Builds a filter for the master row's delivery warehouse number and one product code, used
     * for the Stock lookup.
     */
    private void putProductFilter(HashMap<String, Object> restockMap, String goodsCode) {
        ConditionTree filter = new ConditionTree();
        filter.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode deliverCondition = new ConditionLeafNode("WAREH_NUM", 22, "=");
        deliverCondition.setString(this.masterDataSet.getString("WAREH_NUM"));
        filter.addChildLast(filter.getRoot(), deliverCondition);
        ConditionLeafNode goodsCondition = new ConditionLeafNode("PROD_CODE", 22, "=");
        goodsCondition.setString(goodsCode);
        filter.addChildLast(filter.getRoot(), goodsCondition);
        restockMap.put("filter", filter);
    }

    private void setupDataSetColumns(Object[] captions) {
        // The key columns define the cross-tab rows (class, unit, color, edition) and SPEC_NUM is
        // spread into one column per spec value, using the values, captions and default spec from
        // slots 7 to 9 of the reference data.
        adpDtlTdDataSet.setKeyColumns(new String[]{"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                            "RCV_UNIT_NUM:*=RCV_UNIT_ID;RCV_UNIT_NAME","COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                            "EDITION:#*=EDITION_DESC","SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});

        // The suggestion cross-tabs spread five quantities per spec value, the result cross-tab
        // only QTY.
        adpDtlTdDataSet.setValueColumns(new String[]{"SELL_QTY=#S", "STK_ON_HAND=#S", "QTY_ACBL=#S", "SYN_QTY=#S",
                            "RCMD_QTY=#S"});
        adpDtlTdDataSet.setEnabledValueColumns(new String[]{"SELL_QTY","STK_ON_HAND","QTY_ACBL",
                            "SYN_QTY","RCMD_QTY"});
        adpDtlTdDataSet.setExpandedKeyValues((ArrayList) captions[7]);
        adpDtlTdDataSet.setExpandedKeyCaptions((HashMap) captions[8]);
        adpDtlTdDataSet.setExpandedKeyName("SPEC_NUM");
        adpDtlTdDataSet.setArrangeType(TdArrangeType.byColumn);
        adpDtlTdDataSet.setDefaultExpandedKeyValue((Variant) captions[9]);

        adpDetailTd.setKeyColumns(new String[]{"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                            "RCV_UNIT_NUM:*=RCV_UNIT_ID;RCV_UNIT_NAME","COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                            "EDITION:#*=EDITION_DESC","SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
        adpDetailTd.setValueColumns(new String[]{"SELL_QTY=#S", "STK_ON_HAND=#S", "QTY_ACBL=#S", "SYN_QTY=#S",
                            "RCMD_QTY=#S"});
        adpDetailTd.setEnabledValueColumns(new String[]{"SELL_QTY","STK_ON_HAND","QTY_ACBL",
                            "SYN_QTY","RCMD_QTY"});
        adpDetailTd.setExpandedKeyValues((ArrayList) captions[7]);
        adpDetailTd.setExpandedKeyCaptions((HashMap) captions[8]);
        adpDetailTd.setExpandedKeyName("SPEC_NUM");
        adpDetailTd.setArrangeType(TdArrangeType.byColumn);
        adpDetailTd.setDefaultExpandedKeyValue((Variant) captions[9]);

        // groupedDataSet uses the same keys, so a result line appears under its class, unit, color
        // and edition row.
        groupedDataSet.setKeyColumns(new String[]{"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                            "RCV_UNIT_NUM:*=RCV_UNIT_ID;RCV_UNIT_NAME","COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                            "EDITION:#*=EDITION_DESC","SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
        groupedDataSet.setValueColumns(new String[]{"QTY=#S"});
        groupedDataSet.setEnabledValueColumns(new String[]{"QTY"});
        groupedDataSet.setExpandedKeyValues((ArrayList) captions[7]);
        groupedDataSet.setExpandedKeyCaptions((HashMap) captions[8]);
        groupedDataSet.setExpandedKeyName("SPEC_NUM");
        groupedDataSet.setArrangeType(TdArrangeType.byColumn);
        groupedDataSet.setDefaultExpandedKeyValue((Variant) captions[9]);
    }

    /**
     * Prepares the server's suggestion records before loading them: RCMD_QTY is cut to its integer
     * part and QTY_ACBL is replaced by the first Stock record for the product at the delivery
     * warehouse.
     */
    private void refreshStockQuantities(RecordSet rs) {
        RMIProxy proxy = null;
        HashMap stockMap = new HashMap();
        stockMap.put("WAREHOUSE", "WAREHOUSE");
        stockMap.put("PRODUCT", "PRODUCT");
        int optionFlag = 0;

        RecordSet stockRecordSet = null;

        int i = rs.recordCount();
        for (int j = 0; j < i; j++) {
            // intValue drops the fraction, so 3.7 becomes 3.
            BigDecimal rcmdQty = new BigDecimal(((Number) rs.getRecord(j).getField("RCMD_QTY").getNumber()).intValue());
            rs.getRecord(j).getField("RCMD_QTY").setNumber(rcmdQty);
            try {
                // optionFlag is 1 for every call.
                optionFlag |= 1;
                HashMap filterMap = new HashMap();
                String goodsCode = rs.getRecord(j).getField("PROD_CODE").getString();
                putProductFilter(filterMap, goodsCode);
                VariantHolder recordSetHolder = new VariantHolder();
                recordSetHolder.value = new TransientRecordSet();
                VariantHolder messageHolder = new VariantHolder();
                proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
                Stock stock = proxy.newStub(Stock.class);
                // A product without a Stock record keeps the QTY_ACBL the server sent.
                if (stock.list(optionFlag, stockMap, filterMap, recordSetHolder, messageHolder)) {
                    stockRecordSet = (RecordSet) recordSetHolder.value;
          
                    int k = stockRecordSet.recordCount();
                    if (k > 0) {
                        rs.getRecord(j).getField("QTY_ACBL").setNumber(stockRecordSet.getRecord(0).getField("QTY_ACBL").getNumber());
                    }
                } else {
                    throw new RemoteException((String) messageHolder.value);
                }
            } catch (Exception ex) {
                // A failure is shown for that record and the loop continues with the next one.
                JOptionPane.showMessageDialog(RestockAdmeasureFrame.this, ExceptionFormat.format(ex), this.getTitle(), 0);
            }
        }
        // Loaded only after every record has been updated.
        DataSetHelper.loadFromRecordSet(this.suggestionDataSet, rs);
    }

    /**
     * Returns the UNIT_ID numbers of the WH units owned by the given unit, used to find lines
     * addressed to a customer's warehouses; a false result raises the service message.
     */
    private List<BigDecimal> listWarehouseUnitIds(BigDecimal ownerId) throws Exception {
        RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
        SysOwnerUnit sysOwnerUnit = proxy.newStub(SysOwnerUnit.class);

        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();

        VariantHolder messageHolder = new VariantHolder();
        if (sysOwnerUnit.list(ownerId, "WH", null, recordSetHolder, messageHolder)) {
            RecordSet rs = (RecordSet) recordSetHolder.value;
            List warehouseIds = null;
            warehouseIds = new ArrayList();
      
            int i = rs.recordCount();
            for (int j = 0; j < i; j++) {
                warehouseIds.add(rs.getRecord(j).getField("UNIT_ID").getNumber());
            }
            return warehouseIds;
        } else {
            throw new RemoteException((String) messageHolder.value);
        }
    }

    /**
     * Builds an empty key row for locate calls, where the named columns of the given set form the
     * key. ADP_VDE, ADP_SHOP and any other value give null.
     */
    private DataRow createRow(DataSetType type) {
        DataRow row = null;

        switch (type) {
            case DTL_ALLOC:
                // Chosen lines are unique per receiving unit and product.
                row = new DataRow(tempDataSet, new String[] {"RCV_UNIT_ID", "PROD_ID"});
                break;
            case ADP_DTL:
                // Plan lines are unique per product.
                row = new DataRow(allocDataSet2, new String[] {"PROD_ID"});
                break;
            case ADP_TD_DTL:
                row = new DataRow(allocDataSet2, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION"});
                break;
            case ADP_DTL_ALLOC:
                // Result lines are unique per receiving unit and product.
                row = new DataRow(resultDataSet, new String[] {"RCV_UNIT_ID", "PROD_ID"});
                break;
            case DTL_TD_ALLOC:
                row = new DataRow(tempDataSet, new String[] {"RCV_UNIT_ID", "PROD_CLS_ID", "COLOR_ID", "EDITION"});
                break;
                default :
                            break;
        }
        return row;
    }

    /** Binds the result table to the spread or the plain result rows, as the spread box says. */
    private void refreshDetailView() {
        resultTable.setDataSet(null);
        if (groupByRcvUnitCheckBox.isSelected()) {
            groupedDataSet.setDataSet(null);
            groupedDataSet.setDataSet(resultDataSet);
            resultTable.setDataSet(groupedDataSet);
        } else
            resultTable.setDataSet(resultDataSet);
    }

    /**
     * The current account box is offered only for sales contracts grouped by receiving unit;
     * hiding it turns the account panel off through the box's own listener.
     */
    private void updateCaPanels() {
        boolean offered = batchMode && filterOnChangeCheck.isSelected();
        if (!offered && caSendBox.isSelected())
            caSendBox.doClick();
        caSendBox.setVisible(offered);
    }

    /**
     * Reads, off the event thread, the settings and the lookup records loadData puts into the data
     * sets by position: 2 sales contract types, 3 colors, 4 editions, 5 specs, 6 internal contract
     * types, 7 to 9 the spec values, their captions and the default spec (0 and 1 stay empty).
     */
    private Object loadReferenceData() throws Exception {
        // Runs on the wireWorker thread; the three settings read here are kept in fields for
        // loadData and sendCaEvent.
        caType = SysParameterHelper.getValue("PS_CA_TYPE");
        // CA_INFO_REVERSED_VIEW is read as a patterned code table; its SLO entry decides whether
        // caInfoPanel is shown reversed.
        caReversedView = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("CA_INFO_REVERSED_VIEW")).get(new String[] { "SLO" }, null));
        settingsText = SysParameterHelper.getValue("UI_RESTOCK_ADMEASURE");
        Object[] data = new Object[10];
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The same filter map is used for both type lists.
        putEnabledFilter(map, ContractType.SLC_TYPE);
        VariantHolder records = new VariantHolder();
        VariantHolder message = new VariantHolder();
        records.value = new TransientRecordSet();
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SlcType.class)
                .list(map, records, message))
            throw new RemoteException((String) message.value);
        data[2] = records.value;
        // A fresh holder value before the second call, so the first record set is not overwritten.
        records.value = new TransientRecordSet();
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(IbcType.class)
                .list(map, records, message))
            throw new RemoteException((String) message.value);
        data[6] = records.value;
        data[3] = ColorHelper.getRecordSet();
        data[4] = SysCodeHelper.getRecordSet("EDITION");
        data[5] = SpecHelper.getRecordSet();
        data[7] = SpecHelper.getSpecValues();
        data[8] = SpecHelper.getSpecCaptions();
        data[9] = SpecHelper.getDefaultSpecNumber();
        return data;
    }

    /**
     * Set by refilterData: true lets every result line pass the shield filter, false applies
     * filterPanel2.
     */
    private boolean canceled = false;

    /**
     * Customer picked in the receiving unit dialog, reused by the RCV_UNIT_NUM change listener in
     * batch mode and then cleared.
     */
    private Record originalRecord = null;

    /**
     * Refilters the shown result view, cross-tab or plain. A refilter happens when isCanceled
     * forces it or when grouping or shielding is on; with isCanceled true every row is let
     * through.
     */
    private void refilterData(boolean isCanceled) {
        StorageDataSet ds = this.groupByRcvUnitCheckBox.isSelected() ? groupedDataSet : resultDataSet;
        if (isCanceled || this.filterOnChangeCheck.isSelected() || this.autoRefilterCheck.isSelected()) {
            canceled = isCanceled;
            ds.refilter();
        }
    }
    private boolean caReversedView = false;

    /**
     * Owner unit of the session, read once when the frame is built; used as the owner in every
     * unit lookup, plan call and new line.
     */
    private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Drives the frame's life: loads the data on first open, asks about unsaved changes on close and
   * disposes floating toolbars once closed.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!attachPending)
        return;

      // Attaches the worker's display to the desktop with bottomPanel and mainSplitPane as its
      // components.
      wireWorker.attachDesktop(getTitle(), 3, bottomPanel, new Component[] { mainSplitPane });

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Settings, lookup records and permissions are read off the event thread; loadData
          // applies them on it.
          Object result = loadReferenceData();

          loadPermissions();

          return result;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // Cleared before loadData, so the frame never loads again on a later open even if this
          // load fails.
          attachPending = false;

          boolean dataLoaded = true;
          try {
            loadData(result);
          } catch (Exception exception) {
            dataLoaded = false;

            JOptionPane.showMessageDialog(RestockAdmeasureFrame.this, ExceptionFormat.format(exception),
                RestockAdmeasureFrame.this.getTitle(), 0);
          }

          // The frame closes itself if loadData threw.
          if (!dataLoaded)
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          else
            updateButtonStates();
        }
      });

      // A failure in the worker closes the frame.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable throwable) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      // The resumer also closes the frame.
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      wireWorker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Events with no source are ignored.
      if (e.getSource() == null)
        return;

      // With unsaved changes the user may save, discard or stay.
      if (isLocked()) {
        switch (JOptionPane.showConfirmDialog(RestockAdmeasureFrame.this,
            DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"), getTitle(),
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
        case JOptionPane.YES_OPTION:
          // Yes starts the save on wireWorker and leaves the frame open; it is not disposed here.
          saveAction.actionPerformed(new ActionEvent(saveAction, 0,
            (String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));
          break;
        case JOptionPane.NO_OPTION:
          // No stops any running job on wireWorker and disposes the frame without saving.
          wireWorker.interrupt();

          dispose();
          break;
        case JOptionPane.CANCEL_OPTION:
          break;
        // Any other result, such as the dialog being closed, keeps the frame open like choosing
        // cancel.
        default:
          break;
        }
      } else {
        wireWorker.interrupt();

        dispose();
      }
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {

      // Each registered toolbar no longer inside its original container gets its top level window
      // disposed, so floating toolbar windows close along with the frame.
      for (javax.swing.JToolBar toolBar : toolBarContainers.keySet()) {
        if (toolBar.getParent() != toolBarContainers.get(toolBar))
          if (toolBar.getTopLevelAncestor() instanceof Window)
            ((Window) toolBar.getTopLevelAncestor()).dispose();
      }
    }
  }

    /**
     * Starts a new plan by selecting the blank entry and marking the frame modified.
     */
    private class NewAction extends AbstractAction {

        public NewAction() {
            super(DataModel.getDefault().getCaption("NEW"), null);

            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/add.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW"));
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            if (!RestockAdmeasureFrame.this.masterDataSet.isOpen())
                return;

            // Selecting index 0 fires AdpNumLookupActionListener, whose refresh empties the plan
            // sets and stops because no saved plan is selected.
            RestockAdmeasureFrame.this.modeComboBox.setSelectedIndex(0);

            RestockAdmeasureFrame.this.modified = true;
            RestockAdmeasureFrame.this.updateButtonStates();
        }
    }

    /**
     * Sends the selected plan to AdmeasurePlan.generate with the PROGRESS flag, then removes that
     * plan and reloads the plan list.
     */
    private class GenerateAction extends AbstractAction {

        public GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);

            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/generate.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("GENERATE"));
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            class GenerateWorker implements WireWorker.Worker {

                @Override
                public Object work() throws Throwable {
                    Map<Object, Object> progressFlag = new HashMap<Object, Object>();

                    RestockAdmeasureFrame.this.putProgressFlag((HashMap) progressFlag);

                    VariantHolder messageHolder = new VariantHolder();
                    AdmeasurePlan admeasurePlan = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(AdmeasurePlan.class);

                    // The plan is removed only after generate succeeded; a false result from
                    // either call raises the service message.
                    if (!admeasurePlan.generate(
                            new Object[] {
                                    RestockAdmeasureFrame.this.ownerId,
                                    RestockAdmeasureFrame.this.modeComboBox.getSelectedItem()
                                            .toString() }, progressFlag, messageHolder)) {
                        throw new RemoteException((String) messageHolder.value);
                    }

                    if (!admeasurePlan.remove(
                            new Object[] {
                                    RestockAdmeasureFrame.this.ownerId,
                                    RestockAdmeasureFrame.this.modeComboBox.getSelectedItem()
                                            .toString() }, messageHolder)) {
                        throw new RemoteException((String) messageHolder.value);
                    }

                    return null;
                }
            }

            RestockAdmeasureFrame.this.worker.setWorker(new GenerateWorker());

            class GenerateHook implements WireWorker.Hook {

                @Override
                public void hook(final Object result) {
                    RestockAdmeasureFrame.this.worker.setHook(null);
                    RestockAdmeasureFrame.this.worker.setCorrector(null);
                    RestockAdmeasureFrame.this.worker.setResumer(null);

                    // Mode 3 selects the first listed plan if there is one.
                    RestockAdmeasureFrame.this.selectAdmeasurePlan((byte) 3, "");

                    RestockAdmeasureFrame.this.modified = false;
                    RestockAdmeasureFrame.this.updateButtonStates();
                }
            }

            RestockAdmeasureFrame.this.worker.setHook(new GenerateHook());
            RestockAdmeasureFrame.this.worker.start();
        }
    }

    /**
     * Deletes the selected plan on the server and reloads the list; nothing happens while the
     * blank entry is selected.
     */
    private class RemoveAction extends AbstractAction {

        public RemoveAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);

            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/delete.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE"));
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            if (RestockAdmeasureFrame.this.modeComboBox.getSelectedIndex() <= 0)
                return;

            class RemoveWorker implements WireWorker.Worker {

                @Override
                public Object work() throws Throwable {
                    Object[] args = new Object[] {
                            RestockAdmeasureFrame.this.ownerId,
                            RestockAdmeasureFrame.this.modeComboBox.getSelectedItem()
                                    .toString() };
                    VariantHolder messageHolder = new VariantHolder();
                    AdmeasurePlan admeasurePlan = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(AdmeasurePlan.class);

                    if (!admeasurePlan.remove(args, messageHolder)) {
                        throw new RemoteException((String) messageHolder.value);
                    }

                    return null;
                }
            }

            RestockAdmeasureFrame.this.worker.setWorker(new RemoveWorker());

            class RemoveHook implements WireWorker.Hook {

                @Override
                public void hook(final Object result) {
                    RestockAdmeasureFrame.this.worker.setHook(null);
                    RestockAdmeasureFrame.this.worker.setCorrector(null);
                    RestockAdmeasureFrame.this.worker.setResumer(null);

                    RestockAdmeasureFrame.this.selectAdmeasurePlan((byte) 3, "");

                    RestockAdmeasureFrame.this.modified = false;
                    RestockAdmeasureFrame.this.updateButtonStates();
                }
            }

            RestockAdmeasureFrame.this.worker.setHook(new RemoveHook());
            RestockAdmeasureFrame.this.worker.start();
        }
    }

    /**
     * Empties the five plan data sets and, if a saved plan is selected, loads it from
     * AdmeasurePlan.get on worker.
     */
    private class RefreshAction extends AbstractAction {

        public RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/refresh.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("REFRESH"));
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // Emptied even when no plan is selected, so picking the blank entry clears the screen.
            RestockAdmeasureFrame.this.masterDataSet.empty();
            RestockAdmeasureFrame.this.masterDataSet.reset();
            RestockAdmeasureFrame.this.vendeeDataSet.empty();
            RestockAdmeasureFrame.this.vendeeDataSet.reset();
            RestockAdmeasureFrame.this.shopDataSet.empty();
            RestockAdmeasureFrame.this.shopDataSet.reset();
            RestockAdmeasureFrame.this.allocDataSet2.empty();
            RestockAdmeasureFrame.this.allocDataSet2.reset();
            RestockAdmeasureFrame.this.resultDataSet.empty();
            RestockAdmeasureFrame.this.resultDataSet.reset();

            if (RestockAdmeasureFrame.this.modeComboBox.getSelectedIndex() <= 0)
                return;

            class RefreshWorker implements WireWorker.Worker {

                @Override
                public Object work() throws Throwable {
                    Object[] args = new Object[] {
                            RestockAdmeasureFrame.this.ownerId,
                            RestockAdmeasureFrame.this.modeComboBox.getSelectedItem()
                                    .toString() };
                    VariantHolder messageHolder = new VariantHolder();
                    VariantHolder resultHolder = new VariantHolder();

                    // Five record sets to fill, in the order header, customers, shops, plan lines,
                    // unit lines.
                    resultHolder.value = new TransientRecordSet[] {
                            new TransientRecordSet(), new TransientRecordSet(),
                            new TransientRecordSet(), new TransientRecordSet(),
                            new TransientRecordSet() };

                    AdmeasurePlan admeasurePlan = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(AdmeasurePlan.class);

                    if (!admeasurePlan.get(args, resultHolder, messageHolder)) {
                        throw new RemoteException((String) messageHolder.value);
                    }

                    return resultHolder.value;
                }
            }

            RestockAdmeasureFrame.this.worker.setWorker(new RefreshWorker());

            class RefreshHook implements WireWorker.Hook {

                @Override
                public void hook(final Object result) {
                    RestockAdmeasureFrame.this.worker.setHook(null);
                    RestockAdmeasureFrame.this.worker.setCorrector(null);
                    RestockAdmeasureFrame.this.worker.setResumer(null);

                    DataSetHelper.loadFromRecordSet(
                            RestockAdmeasureFrame.this.masterDataSet, ((RecordSet[]) result)[0]);
                    DataSetHelper.loadFromRecordSet(
                            RestockAdmeasureFrame.this.vendeeDataSet, ((RecordSet[]) result)[1]);
                    DataSetHelper.loadFromRecordSet(
                            RestockAdmeasureFrame.this.shopDataSet, ((RecordSet[]) result)[2]);
                    // allocDataSet2 and resultDataSet get slots 3 and 4, the order SaveAction
                    // sends them in.
                    DataSetHelper.loadFromRecordSet(
                            RestockAdmeasureFrame.this.allocDataSet2, ((RecordSet[]) result)[3]);
                    DataSetHelper.loadFromRecordSet(
                            RestockAdmeasureFrame.this.resultDataSet, ((RecordSet[]) result)[4]);

                    // A plan without IBC_TYPE is shown as a sales contract (index 0), otherwise as
                    // internal (index 1).
                    RestockAdmeasureFrame.this.docTypeComboBox
                            .setSelectedIndex(RestockAdmeasureFrame.this.masterDataSet.isNull("IBC_TYPE") ? 0
                                    : 1);

                    RestockAdmeasureFrame.this.modified = false;
                    RestockAdmeasureFrame.this.updateButtonStates();
                }
            }

            RestockAdmeasureFrame.this.worker.setHook(new RefreshHook());
            RestockAdmeasureFrame.this.worker.start();
        }
    }

    /**
     * Opens the perspective menu just below its button.
     */
    private class PerspectiveAction extends AbstractAction {

        public PerspectiveAction() {
            super(DataModel.getDefault().getCaption("PERSPECTIVE"), null);

            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/functions.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("PERSPECTIVE"));
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            RestockAdmeasureFrame.this.perspectivePopupMenu.show(
                    RestockAdmeasureFrame.this.perspectiveButton, 0,
                    RestockAdmeasureFrame.this.perspectiveButton.getHeight());
        }
    }

    /**
     * Deletes all result lines; each deletion runs AdpDtlAllocDataSetEditListener, which also
     * removes the matching chosen and plan lines.
     */
    private class ResultClearAction extends AbstractAction {

        public ResultClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            if (!RestockAdmeasureFrame.this.resultDataSet.isOpen()
                    || RestockAdmeasureFrame.this.resultDataSet.isEmpty()
                    && !RestockAdmeasureFrame.this.resultDataSet.isEditingNewRow())
                return;

            RestockAdmeasureFrame.this.resultDataSet.deleteAllRows();

            RestockAdmeasureFrame.this.modified = true;
            RestockAdmeasureFrame.this.updateButtonStates();
        }
    }

    /**
     * Deletes the current result line with the same cascade to chosen and plan lines.
     */
    private class ResultDeleteAction extends AbstractAction {

        public ResultDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE_LINE"));
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            if (!RestockAdmeasureFrame.this.resultDataSet.isOpen()
                    || RestockAdmeasureFrame.this.resultDataSet.isEmpty()
                    && !RestockAdmeasureFrame.this.resultDataSet.isEditingNewRow())
                return;

            RestockAdmeasureFrame.this.resultDataSet.deleteRow();

            RestockAdmeasureFrame.this.modified = true;
            RestockAdmeasureFrame.this.updateButtonStates();
        }
    }

    /**
     * Shows caInfoPanel while caSendBox is ticked and loads the current unit's account into it.
     */
    private class ResultCaCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent event) {
            RestockAdmeasureFrame.this.caInfoPanel.setVisible(RestockAdmeasureFrame.this.caSendBox
                    .isSelected());

            if (RestockAdmeasureFrame.this.caInfoPanel.isVisible()) {
                RestockAdmeasureFrame.this.sendCaEvent();
            }
        }
    }

    /**
     * The first item selects the receiving unit tab, the second the suggestion tab and any other
     * the result tab.
     */
    private class PerspectiveMenuItemActionListener implements ActionListener {

        @Override
        public void actionPerformed(final ActionEvent event) {
            RestockAdmeasureFrame.this.tabbedPane
                    .setSelectedComponent(event.getSource() == RestockAdmeasureFrame.this.firstPerspectiveMenuItem ? RestockAdmeasureFrame.this.cardPanel
                            : event.getSource() == RestockAdmeasureFrame.this.menuItem ? RestockAdmeasureFrame.this.secondPerspectivePanel
                                    : RestockAdmeasureFrame.this.resultTabPanel);
        }
    }

    /**
     * Shows the option card for the selected mode and empties the suggestions. Both radios carry
     * an instance, so one switch runs it twice with the same result.
     */
    private class ModeItemListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent event) {
            if (RestockAdmeasureFrame.this.buttonGroup.getSelection() == RestockAdmeasureFrame.this.dynamicModeRadio
                    .getModel()) {
                RestockAdmeasureFrame.this.optionCardLayout.show(
                        RestockAdmeasureFrame.this.optionCardPanel, "dynamicOptionPanel");

                RestockAdmeasureFrame.this.suggestionDataSet.empty();
            } else if (RestockAdmeasureFrame.this.buttonGroup.getSelection() == RestockAdmeasureFrame.this.staticModeRadio
                    .getModel()) {
                RestockAdmeasureFrame.this.optionCardLayout.show(
                        RestockAdmeasureFrame.this.optionCardPanel, "staticOptionPanel");

                RestockAdmeasureFrame.this.suggestionDataSet.empty();
            }
        }
    }

    /**
     * Listener of tempDataSet's RCMD_QTY: checks the chosen quantity and copies the line into
     * resultDataSet.
     */
    private class DtlAllocDataSetRcmdQtyColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(final DataSet dataSet, final Column column, final Variant newValue)
                throws Exception, DataSetException {
            // Blank becomes zero; a negative entry or one above QTY_ACBL is refused with a message
            // and the old RCMD_QTY is kept.
            if (newValue.toString().trim().length() == 0) {
                newValue.setBigDecimal(BigDecimal.ZERO);
                dataSet.setBigDecimal("RCMD_QTY", BigDecimal.ZERO);
            } else if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                JOptionPane.showMessageDialog(
                        RestockAdmeasureFrame.this,
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                                DataModel.getDefault().getCaption("RCMD_QTY"), "0"),
                        RestockAdmeasureFrame.this.getTitle(), 0);

                newValue.setBigDecimal(dataSet.getBigDecimal("RCMD_QTY"));
            } else if (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("QTY_ACBL")) > 0) {
                JOptionPane.showMessageDialog(
                        RestockAdmeasureFrame.this,
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                                DataModel.getDefault().getCaption("ADP_DTL_ALLOC.QTY"),
                                DataModel.getDefault().getCaption("WAREH_STK.QTY_ACBL")),
                        RestockAdmeasureFrame.this.getTitle(), 0);

                newValue.setBigDecimal(dataSet.getBigDecimal("RCMD_QTY"));
            }
        }

        @Override
        public void changed(final DataSet dataSet, final Column column, final Variant newValue) {
            // With result lines present every one is visited: a line with the same product code
            // and unit number gets the new QTY, and for each other line addAdpDetailAlloc is
            // called, which inserts the chosen line only once because it locates by unit and
            // product first.
            if (RestockAdmeasureFrame.this.resultDataSet.rowCount() != 0) {
                //
                // 如果同一个产品，同一配送单位下已经有数据，那么就修改此数据的值为此时的规划数
                //
                for (int i = 0, rowCount = RestockAdmeasureFrame.this.resultDataSet.rowCount(); i < rowCount; i++) {
                    RestockAdmeasureFrame.this.resultDataSet.goToRow(i);
                    if (RestockAdmeasureFrame.this.resultDataSet.getString("PROD_CODE").equals(
                            dataSet.getString("PROD_CODE"))
                            && RestockAdmeasureFrame.this.resultDataSet.getString("RCV_UNIT_NUM").equals(
                                    dataSet.getString("RCV_UNIT_NUM"))) {
                        RestockAdmeasureFrame.this.resultDataSet.setBigDecimal("QTY",
                                newValue.getBigDecimal());
                    } else {
                        RestockAdmeasureFrame.this.addAdpDetailAlloc(dataSet);
                    }
                }

                return;
            }
            //
            // 列表尚为空，则加入行
            //
            RestockAdmeasureFrame.this.addAdpDetailAlloc(dataSet);
        }
    }

    /**
     * Checks QTY of result lines typed by the user; the select actions set allowUnitEdit to skip
     * it.
     */
    private class ResultDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(final DataSet dataSet, final Column column, final Variant newValue)
                throws Exception, DataSetException {
            if (RestockAdmeasureFrame.this.allowUnitEdit)
                return;

            if (newValue.isNull()) {
                // Empty becomes 1.
                newValue.setBigDecimal(BigDecimal.ONE);
            } else {
                BigDecimal qty = newValue.getBigDecimal();

                // Zero or negative entries are refused and the old QTY is kept.
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    JOptionPane.showMessageDialog(
                            RestockAdmeasureFrame.this,
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption("ADP_DTL_ALLOC.QTY"),
                                    BigDecimal.ZERO), RestockAdmeasureFrame.this.getTitle(),
                            0);

                    newValue.setBigDecimal(dataSet.getBigDecimal("QTY"));
                } else if (!dataSet.isNull("RCMD_QTY")
                        && qty.compareTo(dataSet.getBigDecimal("RCMD_QTY")) > 0) {
                    JOptionPane.showMessageDialog(
                            RestockAdmeasureFrame.this,
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption("ADP_DTL_ALLOC.QTY"),
                                    DataModel.getDefault().getCaption("RCMD_QTY")),
                            RestockAdmeasureFrame.this.getTitle(), 0);

                    newValue.setBigDecimal(dataSet.getBigDecimal("QTY"));
                }
            }

            //
            // 数量改为零，执行删除操作
            //
            if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                // Reached with zero only when the old QTY was already zero; the row is then
                // deleted.
                dataSet.deleteRow();
            }
        }
    }

    //~ Inner Classes ------------------------------------------------------------------------------

    // 增补店铺记录时主表记录校验变更监听器
    private class AdpShopDataSetEditListener extends EditAdapter {
        /**
         * A shop row can be inserted only after a delivery warehouse and an internal contract type
         * are set; the exception stops the insert.
         */
        public void inserting(DataSet dataset) throws Exception {
            validateIbcRow(masterDataSet, null);
        }

        /**
         * Any edit of a shop row marks the frame modified.
         */
        public void modifying(DataSet dataset) throws Exception {
            modified = true;
            updateButtonStates();
        }
    }

    // 店铺编号的校验变更监听器
    private class AdpShopNumColumnChangeListener
        extends ColumnChangeAdapter {
        /**
         * Resolves a typed shop number into SHOP_ID, SHOP_NAME and WEIGHT.
         */
        public void changed(DataSet set,
                            Column col,
                            Variant v) {

            // A blank number clears the row's unit fields.
            if (v.getString().trim().length() == 0) {
                v.setNull(Variant.ASSIGNED_NULL);
                set.setAssignedNull("SHOP_ID");
                set.setAssignedNull("SHOP_NAME");
                set.setAssignedNull("WEIGHT");
            } else {
            	// The delivery warehouse may not also receive: a message is shown and the shop id
            	// and number are nulled.
            	if(v.getString().trim().equals(warehNumField.getText().trim())){
					JOptionPane
							.showMessageDialog(
									RestockAdmeasureFrame.this,
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
											DataModel.getDefault().getCaption(
													"RCV_WAREH"), DataModel
													.getDefault().getCaption(
															"DELIV_WAREH")),
									getTitle(),
									0);
					set.setAssignedNull("SHOP_ID");
					set.setAssignedNull("SHOP_NUM");
					return;
				}
				
                VariantHolder vh1 = new VariantHolder();
                VariantHolder vh2 = new VariantHolder();

                vh2.value = new TransientRecordSet();

                try {
                    // Looks the number up among this owner's SH units; the typed text is replaced
                    // by the registered number.
                    if (!SysUnitHelper.get(ownerId, v.toString(), "SH",
                                       true, RestockAdmeasureFrame.this, vh2, vh1)) {
                        throw new Exception((String) vh1.value);
                    }

                    RestockAdmeasureFrame.this.currentRecord = ((RecordSet) vh2.value).getRecord(0);
                    v.setString(RestockAdmeasureFrame.this.currentRecord.getField("UNIT_NUM").getString());
                } catch (Exception e) {
                    // Lookup errors become a DataAwareException on this column.
                    throw new DataAwareException(1004,
                                                 e.getMessage(), col);
                }
                set.setBigDecimal("SHOP_ID",
                                  RestockAdmeasureFrame.this.currentRecord.getField("UNIT_ID").getNumber()); //单位ID
                set.setString("SHOP_NAME",
                              RestockAdmeasureFrame.this.currentRecord.getField("UNIT_NAME").getString()); //单位名
                //权重
                Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
                                                        .getSession())
                                    .newStub(Shop.class);
                // Shop.get fills slot 0 with the shop record; a null ADM_WGT gives weight 0.
                TransientRecordSet[] rs = new TransientRecordSet[7];
                rs[0] = new TransientRecordSet();
                vh2.value = rs;

                Object[] shopKey = { RestockAdmeasureFrame.this.currentRecord.getField("UNIT_ID")
                                                 .getNumber(),
                                    RestockAdmeasureFrame.this.ownerId, };

                try {
                    if (!shop.get(shopKey, vh2, vh1)) {
                        throw new RemoteException((String) vh1.value);
                    }

                    Record sr = ((RecordSet[]) vh2.value)[0].getRecord(0);
                    set.setBigDecimal("WEIGHT",
                                      (sr.getField("ADM_WGT").isNull() ? BigDecimal.ZERO
                                                                        : sr.getField("ADM_WGT")
                                                                                   .getNumber()));
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                                                 e.getMessage(), col);
                }

                RestockAdmeasureFrame.this.currentRecord = null;
            } //end of else
        } //end of method
    }

    // 店铺编号的自定义输入内容列监听器
    private class AdpShopNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        /**
         * Find button for the shop number: returns the chosen unit's number, the current number
         * when the chosen unit is the delivery warehouse, or null when cancelled.
         */
        public Variant customEdit(DataSet ds,
                                  Column column) {
            RecordSet rs;
            Variant v2 = null;

            if ((rs = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, ownerId,
                                                      "SH", null, false, true)) != null) {
                RestockAdmeasureFrame.this.currentRecord = rs.getRecord(0);
                v2 = new Variant(Variant.STRING);
                
                if(RestockAdmeasureFrame.this.currentRecord.getField("UNIT_NUM").getString().equals(warehNumField.getText().trim())){
					JOptionPane
							.showMessageDialog(
									RestockAdmeasureFrame.this,
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
											DataModel.getDefault().getCaption(
													"RCV_WAREH"), DataModel
													.getDefault().getCaption(
															"DELIV_WAREH")),
									getTitle(),
									0);
					v2.setString(ds.getString("SHOP_NUM"));
                } else {
                    v2.setString(RestockAdmeasureFrame.this.currentRecord.getField("UNIT_NUM").getString());
                }
            }

            return v2;
        }
    }

    // 权重的校验监听器
    private class AdpVdeDataSetAdmWgtColumnChangeListener
        extends ColumnChangeAdapter {
        /**
         * A negative weight is reported and the row's WEIGHT set to 0; zero is accepted. The same
         * listener serves customers and shops.
         */
        public void validate(DataSet ds,
                             Column col,
                             Variant v) throws Exception,
                                               DataSetException {
            if (v.getBigDecimal().compareTo(new BigDecimal(0)) < 0) {
                JOptionPane.showMessageDialog(RestockAdmeasureFrame.this,
                                              resourceBundle.getString("WEIGHT_MUST_BE_GREATE_THAN_ZERO"),
                                              getTitle(),
                                              0);
                ds.setBigDecimal("WEIGHT", new BigDecimal(0));
            }
        }
    }

    // 增补实体记录时主表记录校验变更监听器
    private class AdpVdeDataSetEditListener extends EditAdapter {
        /**
         * A customer row can be inserted only after a warehouse and a sales contract type are set.
         */
        public void inserting(DataSet dataset) throws Exception {
            validateSlcRow(masterDataSet, null);
        }

		public void modifying(DataSet dataset) throws Exception {
			modified = true;
			updateButtonStates();
		}
    }

    //仓库校验变更监听器
    private class AdpVdeDataSetVdeWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
        /**
         * Resolves the customer's receiving warehouse number into VDE_WAREH_ID and VDE_WAREH_NAME.
         */
        public void validate(DataSet set,
                             Column col,
                             Variant v) throws Exception {

            if (v.getString().length() == 0) {
                v.setNull(Variant.ASSIGNED_NULL);
                set.setAssignedNull("VDE_WAREH_ID");
                set.setAssignedNull("VDE_WAREH_NAME");
            } else {
                BigDecimal id = set.getBigDecimal("VENDEE_ID");

                // The warehouse is looked up among the customer's own WH units, so the customer
                // must be set first; otherwise both fields are nulled and a required message is
                // raised.
                if ((id == null) || (id.intValue() == 0)) {
                    set.setAssignedNull("VDE_WAREH_ID");
                    set.setAssignedNull("VDE_WAREH_NAME");
                    throw new Exception(MessageFormat.format(
                                            DataModel.getDefault()
                                                     .getSentence("MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault()
                                                     .getCaption("VENDEE.VENDEE_NUM")));
                }

                // A matching lastRecord from the find dialog saves the lookup.
                if ((lastRecord == null) ||
                        (!(lastRecord.getField("UNIT_NUM").getString().equals(
                                                v.getString())))) {
                    VariantHolder vh1 = new VariantHolder();
                    VariantHolder vh2 = new VariantHolder();
                    vh1.value = new TransientRecordSet();

                    try {
                        if (!SysUnitHelper.get(id, v.toString(), "WH", true,
                                           RestockAdmeasureFrame.this, vh1, vh2)) {
                            throw new Exception((String) vh2.value);
                        }

                        lastRecord = ((RecordSet) vh1.value).getRecord(0);
                        v.setString(lastRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                                     e.getMessage(), col);
                    }
                } //end of if

                set.setBigDecimal("VDE_WAREH_ID", lastRecord.getField("UNIT_ID").getNumber());
                set.setString("VDE_WAREH_NAME", lastRecord.getField("UNIT_NAME").getString());

                // lastRecord is used once, then the frame is marked modified.
                lastRecord = null;
                modified = true;
                updateButtonStates();
            } //end of else
        }
    }

    // 仓库的自定义输入内容监听器
    private class AdpVdeDataSetVdeWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        /**
         * Find button for the customer warehouse; with no customer on the row it shows a message
         * and returns null.
         */
        public Variant customEdit(DataSet ds,
                                  Column column) {
            Variant v2 = null;
            BigDecimal id = ds.getBigDecimal("VENDEE_ID");

            if ((id == null) || (id.intValue() == 0)) {
                ds.setAssignedNull("VDE_WAREH_ID");
                ds.setAssignedNull("VDE_WAREH_NAME");
                JOptionPane.showMessageDialog(RestockAdmeasureFrame.this,
                                              MessageFormat.format(DataModel.getDefault()
                                                                            .getSentence("MSG_FIELD_IS_REQUIRED"),
                                                                   DataModel.getDefault()
                                                                            .getCaption("VENDEE.VENDEE_NUM")),
                                              getTitle(),
                                              0);

                return null;
            }

            RecordSet rs;

            if ((rs = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, id, "WH",
                                                      null, false, true)) != null) {
                lastRecord = rs.getRecord(0);
                v2 = new Variant(Variant.STRING);
                v2.setString(lastRecord.getField("UNIT_NUM").getString());
            }

            return v2;
        }
    }

    // 客户编号的校验变更监听器
    private class AdpVdeDataSetVendeeNumColumnChangeListener
        extends ColumnChangeAdapter {
        /**
         * Resolves a typed customer number into VENDEE_ID, VENDEE_NAME and WEIGHT, taking ADM_WGT
         * from Vendee.get and 0 when it is null.
         */
        public void changed(DataSet set,
                            Column col,
                            Variant v) {

            if (v.getString().length() == 0) {
                v.setNull(Variant.ASSIGNED_NULL);
                set.setAssignedNull("VENDEE_ID");
                set.setAssignedNull("VENDEE_NAME");
                set.setAssignedNull("WEIGHT");
            } else {
                VariantHolder vh1 = new VariantHolder();
                VariantHolder vh2 = new VariantHolder();

                vh1.value = new TransientRecordSet();

                try {
                    if (!SysUnitHelper.get(ownerId, v.toString(), "VE", true,
                                       RestockAdmeasureFrame.this, vh1, vh2)) {
                        throw new Exception((String) vh2.value);
                    }

                    currentRecord2 = ((RecordSet) vh1.value).getRecord(0);
                    v.setString(currentRecord2.getField("UNIT_NUM").getString());
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                                                 e.getMessage(), col);
                }
                set.setBigDecimal("VENDEE_ID", currentRecord2.getField("UNIT_ID").getNumber());
                set.setString("VENDEE_NAME", currentRecord2.getField("UNIT_NAME").getString());

                Vendee vendee = new RMIProxy(Consumer.getDefaultConsumer()
                                                              .getSession())
                                    .newStub(Vendee.class);
                vh1.value = new TransientRecordSet();

                Object[] vendeeKey = { currentRecord2.getField("UNIT_ID").getNumber(), ownerId, };

                try {
                    if (!vendee.get(vendeeKey, vh1, vh2)) {
                        throw new Exception((String) vh2.value);
                    }

                    Record sr = ((RecordSet) vh1.value).getRecord(0);
                    set.setBigDecimal("WEIGHT",
                                      (sr.getField("ADM_WGT").isNull() ? BigDecimal.ZERO
                                                                        : sr.getField("ADM_WGT")
                                                                                   .getNumber()));
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                                                 e.getMessage(), col);
                }

                currentRecord2 = null;
                modified = true;
                updateButtonStates();
            }
        }
    }

    // 客户编号的自定义输入内容监听器
    private class AdpVdeDataSetVendeeNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        /**
         * Find button for the customer number; returns the chosen unit's number or null when
         * cancelled.
         */
        public Variant customEdit(DataSet ds,
                                  Column column) {
            RecordSet rs;
            Variant v2 = null;
            // 按客户分配时只按补货分配的范围选择客户
            boolean onlyOwnerSubordinates = false;

            if (allocType.equals("VENDEE") || allocType.equals("VENDEE AND WAREHOUSE")) {
                onlyOwnerSubordinates = true;
            }

            if ((rs = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, ownerId,
                                                      "VE", null, false, true,
                                                      onlyOwnerSubordinates ? "RESTOCK_ADMEASURE" : null)) != null) {
                currentRecord2 = rs.getRecord(0);
                v2 = new Variant(Variant.STRING);
                v2.setString(currentRecord2.getField("UNIT_NUM").getString());
            }

            return v2;
        }
    }

    /**
     * Drops all unsaved edits: every plan and working set is cancelled and reset, suggestions and
     * chosen lines are emptied, and the frame counts as unchanged.
     */
    private class CancelAction extends AbstractAction {
        //~ Constructors ---------------------------------------------------------------------------

        public CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
        }

        //~ Methods --------------------------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {

        	masterDataSet.cancel();
            masterDataSet.reset();
            vendeeDataSet.cancel();
            vendeeDataSet.reset();
            shopDataSet.cancel();
            shopDataSet.reset();
            
            // Suggestions and chosen lines need delete switched on briefly to be emptied.
            suggestionDataSet.setEnableDelete(true);
            suggestionDataSet.empty();
            suggestionDataSet.cancel();
            suggestionDataSet.reset();
            suggestionDataSet.setEnableDelete(false);

            adpDtlTdDataSet.cancel();
            adpDtlTdDataSet.reset();
            tempDataSet.setEnableDelete(true);
            tempDataSet.empty();
            tempDataSet.cancel();
            tempDataSet.reset();
            tempDataSet.setEnableDelete(false);
            adpDetailTd.cancel();
            adpDetailTd.reset();
            allocDataSet2.cancel();
            allocDataSet2.reset();
            resultDataSet.cancel();
            resultDataSet.reset();
            groupedDataSet.cancel();
            groupedDataSet.reset();

            modified = false;
            updateButtonStates();
        }
    }

    /**
     * Fires the same closing event as the window's close box, so the unsaved changes prompt
     * applies.
     */
    private class CloseAction extends AbstractAction {
        //~ Constructors ---------------------------------------------------------------------------

        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        //~ Methods --------------------------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    // 合同类型变更监听器
    private class DocTypeComboItemListener implements ItemListener {
        /**
         * Switches between sales contract (customers) and internal contract (shops) handling. It
         * runs for both the deselected and the selected item; reading getSelectedItem makes both
         * runs agree.
         */
        public void itemStateChanged(ItemEvent e) {
          	String contractType = ((CodeValue) docTypeComboBox.getSelectedItem()).code.toString();

            batchMode = contractType.equals("SLC_TYPE");

            cardLayout.show(cardPanel, batchMode ? "vendeePanel"
            										: "shopPanel");
            updateCaPanels();

            codeComboBox.setVisible(batchMode);
            shopLabel.setVisible(batchMode);
            ibcTypeBox.setVisible(!batchMode);
            codeLabel.setVisible(!batchMode);
            

            // The layout changes above always happen; the data changes below are skipped while
            // ignoreEvents is set.
            if (ignoreEvents) {
                return;
            }

            // On a new plan the other contract kind's type is cleared, so only one type is saved.
            if (masterDataSet.isEditingNewRow() && !masterDataSet.isNull(batchMode ? "IBC_TYPE" : "SLC_TYPE")) {
                masterDataSet.setAssignedNull(batchMode ? "IBC_TYPE" : "SLC_TYPE");
            }

            // A list with a single type is preselected.
            if (batchMode && (codeComboBox.getItemCount() == 1)) {
                codeComboBox.setSelectedIndex(0);
            } else if (!batchMode && (ibcTypeBox.getItemCount() == 1)) {
                ibcTypeBox.setSelectedIndex(0);
            }
        }
    }

    /**
     * Kinds of key rows createRow can build.
     */
    private enum DataSetType {ADP_VDE, ADP_SHOP, DTL_ALLOC, ADP_DTL, ADP_TD_DTL, ADP_DTL_ALLOC, DTL_TD_ALLOC }

    /**
     * Returns the set's column names in column order; the copy methods rely on this order.
     */
    private String[] getColumnNames(StorageDataSet dataSet) {
        Column[] columns = dataSet.getColumns();
        String[] names = new String[columns.length];

        for (int i = 0, length = names.length; i < length; ++i) {
            names[i] = columns[i].getColumnName();
        }

        return names;
    }

    /**
     * Deletes every suggestion, chosen and result line addressed to the current shop, then the
     * shop itself.
     */
    private void deleteShopRows() {
        // Walking from the last row down keeps the indexes of rows not yet visited valid after a
        // deletion.
        for (int i = adpDetailDataSet.rowCount() - 1; i >= 0; -- i) {
            adpDetailDataSet.goToRow(i);

            // The current shop row stays put while the other sets are moved through.
            if (adpDetailDataSet.getBigDecimal("RCV_UNIT_ID").compareTo (
                    adpShopDataSet.getBigDecimal("SHOP_ID")) == 0) {
                adpDetailDataSet.setEnableDelete(true);
                adpDetailTdDataSet.setEnableDelete(true);
                adpDetailDataSet.deleteRow();
                adpDetailDataSet.setEnableDelete(false);
                adpDetailTdDataSet.setEnableDelete(false);
            }
        }

        for (int i = dtlAllocDataSet.rowCount() - 1; i >= 0; -- i) {
            dtlAllocDataSet.goToRow(i);
      
            if(dtlAllocDataSet.getBigDecimal("RCV_UNIT_ID").compareTo (
                    adpShopDataSet.getBigDecimal("SHOP_ID")) == 0){
                dtlAllocDataSet.setEnableDelete(true);
                dtlAllocTdDataSet.setEnableDelete(true);
                dtlAllocDataSet.deleteRow();
                dtlAllocDataSet.setEnableDelete(false);
                dtlAllocTdDataSet.setEnableDelete(false);
            }
        }
    
        for (int i = adpDtlAllocDataSet.rowCount() - 1; i >= 0; -- i) {
            adpDtlAllocDataSet.goToRow(i);
      
            if(adpDtlAllocDataSet.getBigDecimal("RCV_UNIT_ID").compareTo (
                    adpShopDataSet.getBigDecimal("SHOP_ID")) == 0){
                // Each result deletion also runs AdpDtlAllocDataSetEditListener.
                adpDtlAllocDataSet.deleteRow();
            }
        }

        adpShopDataSet.deleteRow();
    }

    /**
     * Deletes all suggestion, chosen and result lines and all shops; delete is switched on only
     * around the sets that normally refuse it.
     */
    private void clearAllDataSets() {
        adpDetailDataSet.setEnableDelete(true);
        adpDetailTdDataSet.setEnableDelete(true);
        adpDetailDataSet.deleteAllRows();
        adpDetailDataSet.setEnableDelete(false);
        adpDetailTdDataSet.setEnableDelete(false);

        dtlAllocDataSet.setEnableDelete(true);
        dtlAllocTdDataSet.setEnableDelete(true);
        dtlAllocDataSet.deleteAllRows();
        dtlAllocDataSet.setEnableDelete(false);
        dtlAllocTdDataSet.setEnableDelete(false);

        adpDtlAllocDataSet.deleteAllRows();

        adpShopDataSet.deleteAllRows();
    }

    /**
     * Deletes the lines addressed to warehouses owned by the current customer, then the customer;
     * a failing warehouse lookup shows a message and deletes nothing.
     */
    private void deleteVendeeRows() {
        try {
            List warehouseUnitIdList = listWarehouseUnitIds(adpRcvUnitDataSet
                    .getBigDecimal("VENDEE_ID"));

            for (int i = adpDetailDataSet.rowCount() - 1; i >= 0; -- i) {
                adpDetailDataSet.goToRow(i);

                if (warehouseUnitIdList.contains (
                        adpDetailDataSet.getBigDecimal("RCV_UNIT_ID"))) {
                    adpDetailDataSet.setEnableDelete(true);
                    adpDetailTdDataSet.setEnableDelete(true);
                    adpDetailDataSet.deleteRow();
                    adpDetailDataSet.setEnableDelete(false);
                    adpDetailTdDataSet.setEnableDelete(false);
                }
            }

            for (int i = dtlAllocDataSet.rowCount() - 1; i >= 0; -- i) {
                dtlAllocDataSet.goToRow(i);

                if (warehouseUnitIdList.contains (
                        dtlAllocDataSet.getBigDecimal("RCV_UNIT_ID"))) {
                    dtlAllocDataSet.setEnableDelete(true);
                    dtlAllocTdDataSet.setEnableDelete(true);
                    dtlAllocDataSet.deleteRow();
                    dtlAllocDataSet.setEnableDelete(false);
                    dtlAllocTdDataSet.setEnableDelete(false);
                }
            }

            for (int i = adpDtlAllocDataSet.rowCount() - 1; i >= 0; -- i) {
                adpDtlAllocDataSet.goToRow(i);

                if (warehouseUnitIdList.contains (
                        adpDtlAllocDataSet.getBigDecimal("RCV_UNIT_ID"))) {
                    adpDtlAllocDataSet.deleteRow();
                }
            }

            adpRcvUnitDataSet.deleteRow();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, ExceptionFormat.format(e),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Like clearAllDataSets, but empties the customer list instead of the shop list.
     */
    private void clearDetailDataSets() {
        adpDetailDataSet.setEnableDelete(true);
        adpDetailTdDataSet.setEnableDelete(true);
        adpDetailDataSet.deleteAllRows();
        adpDetailDataSet.setEnableDelete(false);
        adpDetailTdDataSet.setEnableDelete(false);

        dtlAllocDataSet.setEnableDelete(true);
        dtlAllocTdDataSet.setEnableDelete(true);
        dtlAllocDataSet.deleteAllRows();
        dtlAllocDataSet.setEnableDelete(false);
        dtlAllocTdDataSet.setEnableDelete(false);

        adpDtlAllocDataSet.deleteAllRows();

        adpRcvUnitDataSet.deleteAllRows();
    }

    /**
     * On historyDataSet's RCV_UNIT_NUM: resolves a typed receiving unit, a customer in batch mode
     * and a shop otherwise, and adds that unit to the customer or shop list if it is missing.
     */
    private class AdpAllocDataSetRcvUnitNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!allowUnitEdit && !dataSet.isEditingNewRow()) {
                // Unless unit editing is allowed, this column may only be edited
                // while a new row is being inserted into the data set
                return;
            }

            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);

                dataSet.setAssignedNull("RCV_UNIT_ID");
                dataSet.setAssignedNull("RCV_UNIT_NAME");
            } else {
                VariantHolder recordSetHolder = new VariantHolder();
                VariantHolder messageHolder = new VariantHolder();

                // Batch mode: the number must be one of this owner's VE units.
                if (batchMode) {
                    recordSetHolder.value = new TransientRecordSet();

                    try {
                        if (!SysUnitHelper.get(ownerId, newValue.toString(), "VE",
                                true, RestockAdmeasureFrame.this, recordSetHolder,
                                messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }

                        originalRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

                        // Replace the input with the registered unit number
                        newValue.setString(originalRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }

                    dataSet.setBigDecimal("RCV_UNIT_ID", originalRecord
                            .getField("UNIT_ID").getNumber());
                    dataSet.setString("RCV_UNIT_NAME", originalRecord.getField(
                            "UNIT_NAME").getString());

                    // The customer is added to vendeeDataSet unless already there; setting
                    // VENDEE_NUM then fills it through its own listener.
                    DataRow tmpDataRow = new DataRow(adpRcvUnitDataSet, "VENDEE_ID");
                    tmpDataRow.setBigDecimal("VENDEE_ID", originalRecord
                            .getField("UNIT_ID").getNumber());

                    if (!adpRcvUnitDataSet.locate(tmpDataRow, Locate.FIRST)) {
                        adpRcvUnitDataSet.insertRow(false);

                        adpRcvUnitDataSet.setString("VENDEE_NUM", newValue.toString());
                    }

                    originalRecord = null;
                } else {
                    // Verify that the allocation target is not the same as the warehouse
                    if (newValue.getString().trim().equals(
                            warehNumField.getText().trim())) {

                        // The delivery warehouse may not receive: the message is shown and the
                        // unit id and number are nulled.
                        JOptionPane.showMessageDialog(RestockAdmeasureFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),DataModel.getDefault().getCaption("RCV_WAREH"),DataModel.getDefault().getCaption("DELIV_WAREH")), getTitle(), JOptionPane.ERROR_MESSAGE);

                        dataSet.setAssignedNull("RCV_UNIT_ID");
                        dataSet.setAssignedNull("RCV_UNIT_NUM");

                        return;
                    }

                    recordSetHolder.value = new TransientRecordSet();

                    try {
                        if (!SysUnitHelper.get(ownerId, newValue.toString(), "SH",
                                true, RestockAdmeasureFrame.this, recordSetHolder,
                                messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }

                        currentRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

                        // Replace the input with the registered unit number
                        newValue
                                .setString(currentRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }

                    dataSet.setBigDecimal("RCV_UNIT_ID", currentRecord
                            .getField("UNIT_ID").getNumber());
                    dataSet.setString("RCV_UNIT_NAME", currentRecord.getField(
                            "UNIT_NAME").getString());

                    DataRow tmpDataRow = new DataRow(adpShopDataSet, "SHOP_ID");
                    tmpDataRow.setBigDecimal("SHOP_ID", currentRecord
                            .getField("UNIT_ID").getNumber());

                    // The shop is added to shopDataSet unless already there.
                    if (!adpShopDataSet.locate(tmpDataRow, Locate.FIRST)) {
                        adpShopDataSet.insertRow(false);

                        adpShopDataSet.setString("SHOP_NUM", newValue.toString());
                    }

                    currentRecord = null;
                }
            }
        }
    }

    /**
     * Find button for the receiving unit number, usable only on a new row unless allowUnitEdit is
     * set.
     */
    private class AdpAllocDataSetRcvUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            if (!allowUnitEdit && !dataSet.isEditingNewRow()) {
                // Unless unit editing is allowed, this column may only be edited
                // while a new row is being inserted into the data set
                return null;
            }

            Variant result = null;

            if (batchMode) {
                int category = 0;

                if (allocType.equals("VENDEE")
                        || allocType.equals("VENDEE AND WAREHOUSE")) {
                    category = 1;
                }

                // The customer dialog gets "PUSH_ADMEASURE" only for the customer allocation
                // types.
                RecordSet recordSet = SysOwnerUnitSelectDialog.select(
                        RestockAdmeasureFrame.this, ownerId, "VE", null, false, true,
                        category != 0 ? "PUSH_ADMEASURE" : null);

                if (recordSet != null) {
                    originalRecord = recordSet.getRecord(0);

                    result = new Variant(Variant.STRING);
                    result.setString(originalRecord.getField("UNIT_NUM").getString());
                }
            } else {
                RecordSet recordSet = SysOwnerUnitSelectDialog.select(
                        RestockAdmeasureFrame.this, ownerId, "SH", null, false, true,
                        "PUSH_ADMEASURE");

                if (recordSet != null) {
                    currentRecord = recordSet.getRecord(0);

                    result = new Variant(Variant.STRING);

                    if (currentRecord.getField("UNIT_NUM").getString().equals(
                            warehNumField.getText().trim())) {

                        JOptionPane.showMessageDialog(RestockAdmeasureFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),DataModel.getDefault().getCaption("RCV_WAREH"),DataModel.getDefault().getCaption("DELIV_WAREH")), getTitle(), JOptionPane.ERROR_MESSAGE);

                        // Choosing the delivery warehouse yields an empty number.
                        result.setString("");
                    } else {
                        result
                                .setString(currentRecord.getField("UNIT_NUM").getString());
                    }
                }
            }

            return result;
        }
    }

    /**
     * Header row listener: edits mark the frame modified, and adding or updating the row requires
     * a warehouse number; every reaction is skipped while ignoreEvents is set.
     */
    private class AdpDataSetEditListener extends EditAdapter {

        public void inserting(DataSet dataSet) throws Exception {
            if (ignoreEvents) {
                return;
            }

            modified = true;
            updateButtonStates();
        }

        public void modifying(DataSet dataSet) {
            if (ignoreEvents) {
                return;
            }

            modified = true;
            updateButtonStates();
        }
    
        public void adding(DataSet set, ReadWriteRow newRow) throws Exception {
            if (ignoreEvents) {
                return;
            }
      
            checkWarehouseNum(newRow, null);
        }

        public void updating(DataSet dataSet, ReadWriteRow newRow,
                ReadRow oldRow) throws Exception {
            if (ignoreEvents) {
                return;
            }
      
            checkWarehouseNum(newRow, oldRow);
        }
    }

    /**
     * A changed internal contract type clicks ibcTypeButton, which carries shopClearAction, so the
     * shops and all lines are cleared; the button is disabled and does nothing while there are no
     * shops.
     */
    private class AdpDataSetIbcTypeColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column,
                Variant newValue) {
            if (ignoreEvents) {
                return;
            }

            ibcTypeButton.doClick();
        }
    }

    /**
     * A changed sales contract type clicks addProductButton, which carries vendeeClearAction,
     * clearing the customers and all lines.
     */
    private class AdpDataSetSlcTypeColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column,
                Variant newValue) {
            if (ignoreEvents) {
                return;
            }

            addProductButton.doClick();
        }
    }

    /**
     * Checks a typed delivery warehouse and, once it changes, throws away the lines worked out for
     * the old one.
     */
    private class AdpDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception,
                DataSetException {
            if (ignoreEvents) {
                return;
            }

            // An empty entry clears the warehouse
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);

                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                // Check if the input warehouse is already registered as a shop
                for (int i = 0, shopRowCount = adpShopDataSet.rowCount(); i < shopRowCount;
                        ++i) {
                    adpShopDataSet.goToRow(i);

                    // A warehouse already listed as a receiving shop is refused with a message and
                    // the current number is kept.
                    if (adpShopDataSet.getString("SHOP_NUM").equals(newValue.getString())) {
                        JOptionPane.showMessageDialog(RestockAdmeasureFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),DataModel.getDefault().getCaption("DELIV_WAREH"),DataModel.getDefault().getCaption("RCV_WAREH")), getTitle(), JOptionPane.ERROR_MESSAGE);

                        // Keep the current warehouse number
                        dataSet.getVariant("WAREH_NUM", newValue);

                        return;
                    }
                }

                // If the warehouse has been verified before, use previous information
                if (pendingRecord == null
                        || !pendingRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
                    // Without a matching record from the find dialog, the number is looked up
                    // among this owner's WH units.
                    VariantHolder recordSetHolder = new VariantHolder();
                    recordSetHolder.value = new TransientRecordSet();
                    VariantHolder messageHolder = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(ownerId, newValue.toString(), "WH",
                                true, RestockAdmeasureFrame.this, recordSetHolder,
                                messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }

                        pendingRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

                        // Replace the input with the registered unit number
                        newValue
                                .setString(pendingRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                // Written through adpMasterDataSet, the same set being validated.
                adpMasterDataSet.setBigDecimal("WAREH_ID", pendingRecord
                        .getField("UNIT_ID").getNumber());
                adpMasterDataSet.setString("WAREH_NAME", pendingRecord.getField(
                        "UNIT_NAME").getString());

                pendingRecord = null;
            }
        }

        /**
         * A new non-null warehouse empties suggestions, chosen lines, the receiving unit list and
         * the result lines.
         */
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                adpDetailDataSet.empty();
                adpDetailDataSet.reset();
                dtlAllocDataSet.empty();
                dtlAllocDataSet.reset();
                adpAllocDataSet.empty();
                adpAllocDataSet.reset();
                adpDtlAllocDataSet.empty();
                adpDtlAllocDataSet.reset();
            }
        }
    }

    /**
     * Find button for the delivery warehouse; with allocType WAREHOUSE or VENDEE AND WAREHOUSE the
     * dialog gets "RESTOCK_ADMEASURE".
     */
    private class AdpDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            int category = 0;

            if (allocType.equals("WAREHOUSE")
                    || allocType.equals("VENDEE AND WAREHOUSE")) {
                category = 1;
            }

            RecordSet recordSet = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, ownerId, "WH", null, false, true,
                    category != 0 ? "RESTOCK_ADMEASURE" : null);

            if (recordSet != null) {
                pendingRecord = recordSet.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(pendingRecord.getField("UNIT_NUM").getString());

                return result;
            }

            return null;
        }
    }

    /**
     * On resultDataSet: before a result line is deleted the chosen lines behind it go, and once it
     * is gone the product's plan line goes if nothing else uses it.
     */
    private class AdpDtlAllocDataSetEditListener extends EditAdapter {

        @Override
        public void deleting(DataSet dataSet) throws Exception {
            removeMatchingAdpDetails(dataSet);
        }

        public void deleted(DataSet dataSet) {
            removeUnmatchedAllocs(dataSet);
        }
    }

    /**
     * With canceled set every line passes; otherwise a line shows only if filterPanel2 matches it.
     */
    private class AdpDtlAllocDataSetRowFilterListener implements RowFilterListener {

        public void filterRow(ReadRow row, RowFilterResponse response) {
            if (canceled) {
                response.add();
            } else if (filterPanel2.match(row)) {
                response.add();
            } else {
                response.ignore();
            }
        }
    }

    private class AdpNumLookupActionListener implements ActionListener {

        /**
         * Runs whenever the plan combo's selection is set, by the user or by selectAdmeasurePlan.
         * cancelButton2 carries refreshAction, so its click empties the plan sets and loads the
         * selected plan; the action is enabled first because a disabled button ignores doClick.
         * Suggestions and chosen lines are then emptied too.
         */
        public void actionPerformed(ActionEvent e) {
            // Enable the refresh action
            refreshAction.setEnabled(true);

            // Cancel out any uncommited change
            cancelButton2.doClick();

            // Clear the detail data sets
            adpDetailDataSet.empty();
            adpDetailDataSet.reset();

            dtlAllocDataSet.empty();
            dtlAllocDataSet.reset();

            updateButtonStates();
        }
    }
    /**
     * The actions are fields, so they exist before the constructor body builds the buttons that
     * use them.
     */
    private RefreshAction refreshAction = new RefreshAction();
    private NewAction newAction = new NewAction();
    private SaveAction saveAction = new SaveAction();

  /**
   * Maps each toolbar to its original container for the check when the frame closes.
   */
  private HashMap<JToolBar, Container> toolBarContainers = new HashMap<JToolBar, Container>();
    private CancelAction cancelAction = new CancelAction();
    private RemoveAction removeAction = new RemoveAction();
    private GenerateAction generateAction = new GenerateAction();
    private PerspectiveAction perspectiveAction = new PerspectiveAction();
    private SuggestionRefreshAction suggestionRefreshAction = new SuggestionRefreshAction();

    /** Builds the data sets and the layout (initComponents); the frame listener loads the data when it opens. */
    public RestockAdmeasureFrame() throws Exception {
        setBounds(0, 0, 720, 540);
        // Closing goes through ThisInternalFrameListener, so unsaved changes can be saved first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addInternalFrameListener(new ThisInternalFrameListener());
        // initComponents uses the action fields, which are already set because field initializers
        // run before the constructor body.
        initComponents();
        pack();
    }

    // Builds the frame's data sets and lays out its toolbars, panels and tables.
    private void initComponents() throws Exception {
        // Lookup sets for the pick lists; loadData fills them.
        auxDataSet = new com.borland.dx.dataset.StorageDataSet();
        ibcTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
        brandDataSet = new com.borland.dx.dataset.StorageDataSet();
        caDataSet = new com.borland.dx.dataset.StorageDataSet();
        codeDataSet = new com.borland.dx.dataset.StorageDataSet();
        batchDataSet = new com.borland.dx.dataset.StorageDataSet();
        extraDataSet = new com.borland.dx.dataset.StorageDataSet();

        // Plan header: one row with warehouse, contract types and remarks; masterDataSet and
        // adpMasterDataSet name the same set.
        masterDataSet = adpMasterDataSet = new com.borland.dx.dataset.StorageDataSet();
        {
            Column c_unitId1 = new com.borland.dx.dataset.Column();
            c_unitId1.setModel("ADP.UNIT_ID");
            Column c_admId1 = new com.borland.dx.dataset.Column();
            c_admId1.setModel("ADP.ADP_NUM");
            Column c_admType1 = new com.borland.dx.dataset.Column();
            c_admType1.setModel("ADP.ADP_KIND");
            Column c_warehId1 = new com.borland.dx.dataset.Column();
            c_warehId1.setModel("WAREH.WAREH_ID");

            Column c_warehNum1 = new com.borland.dx.dataset.Column();
            c_warehNum1.setModel("WAREH.WAREH_NUM");
            // The warehouse number gets a find dialog and a checking listener that fills WAREH_ID
            // and WAREH_NAME.
            c_warehNum1.addColumnCustomEditListener(new AdpDataSetWarehNumColumnCustomEditListener());
            c_warehNum1.addColumnChangeListener(new AdpDataSetWarehNumColumnChangeListener());
            Column c_warehName1 = new com.borland.dx.dataset.Column();
            c_warehName1.setModel("WAREH.WAREH_NAME");
            Column c_siloMode1 = new com.borland.dx.dataset.Column();
            c_siloMode1.setModel("ADP.SLC_TYPE");
            c_siloMode1.addColumnChangeListener(new AdpDataSetSlcTypeColumnChangeListener());
            Column c_siloModeDesc1 = new com.borland.dx.dataset.Column();
            c_siloModeDesc1.setModel("SLC_TYPE.SLC_TYPE_DESC");
            // The description pick lists map SLC_TYPE and IBC_TYPE codes to DESCRIPTION in their
            // lookup sets.
            c_siloModeDesc1
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            auxDataSet, new String[] { "SLC_TYPE" },
                            new String[] { "DESCRIPTION" },
                            new String[] { "SLC_TYPE" }, "DESCRIPTION", true));
            Column c_ibcMode1 = new com.borland.dx.dataset.Column();
            c_ibcMode1.setModel("ADP.IBC_TYPE");
            c_ibcMode1.addColumnChangeListener(new AdpDataSetIbcTypeColumnChangeListener());
            Column c_ibcModeDesc1 = new com.borland.dx.dataset.Column();
            c_ibcModeDesc1.setModel("IBC_TYPE.IBC_TYPE_DESC");
            c_ibcModeDesc1
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            ibcTypeDataSet, new String[] { "IBC_TYPE" },
                            new String[] { "DESCRIPTION" },
                            new String[] { "IBC_TYPE" }, "DESCRIPTION", true));
            Column c_isBmp1 = new com.borland.dx.dataset.Column();
            c_isBmp1.setModel("ADP.BXI_ENABLED");
            Column c_clerk1 = new com.borland.dx.dataset.Column();
            c_clerk1.setModel("ADP.OPR_ID");
            Column c_admDate1 = new com.borland.dx.dataset.Column();
            c_admDate1.setModel("ADP.OP_TIME");
            Column c_remark1 = new com.borland.dx.dataset.Column();
            c_remark1.setModel("ADP.REMARKS");

            masterDataSet.setColumns(new Column[] { c_unitId1, c_admId1,
                    c_admType1, c_warehId1, c_warehNum1, c_warehName1,
                    c_siloMode1, c_siloModeDesc1, c_ibcMode1, c_ibcModeDesc1,
                    c_isBmp1, c_clerk1, c_admDate1, c_remark1 });
            masterDataSet.open();
            // Rows are posted even when unmodified, so an untouched header is stored too.
            masterDataSet.setPostUnmodifiedRow(true);
            masterDataSet.addEditListener(new AdpDataSetEditListener());
        }
        // Customers: VENDEE_NUM and VDE_WAREH_NUM have find dialogs and lookup listeners; the name
        // columns are read only.
        vendeeDataSet = adpRcvUnitDataSet = new com.borland.dx.dataset.StorageDataSet();
        {
            Column c_unitId2 = new com.borland.dx.dataset.Column();
            c_unitId2.setModel("ADP_VDE.UNIT_ID");
            c_unitId2.setVisible(0);
            Column c_admId2 = new com.borland.dx.dataset.Column();
            c_admId2.setModel("ADP_VDE.ADP_NUM");
            c_admId2.setVisible(0);
            Column c_vendeeId2 = new com.borland.dx.dataset.Column();
            c_vendeeId2.setModel("ADP_VDE.VENDEE_ID");
            c_vendeeId2.setVisible(0);
            Column c_vendeeNum2 = new com.borland.dx.dataset.Column();
            c_vendeeNum2.setModel("VENDEE.VENDEE_NUM");
            c_vendeeNum2.setCustomEditable(true);
            c_vendeeNum2.addColumnCustomEditListener(new AdpVdeDataSetVendeeNumColumnCustomEditListener());
            c_vendeeNum2.addColumnChangeListener(new AdpVdeDataSetVendeeNumColumnChangeListener());
            Column c_vendeeName2 = new com.borland.dx.dataset.Column();
            c_vendeeName2.setModel("VENDEE.VENDEE_NAME");
            c_vendeeName2.setEditable(false);
            Column c_vdeWarehId2 = new com.borland.dx.dataset.Column();
            c_vdeWarehId2.setModel("ADP_VDE.VDE_WAREH_ID");
            c_vdeWarehId2.setVisible(0);
            Column c_warehNum2 = new com.borland.dx.dataset.Column();
            c_warehNum2.setModel("VDE_WAREH.VDE_WAREH_NUM");
            c_warehNum2.setCustomEditable(true);
            c_warehNum2.addColumnCustomEditListener(new AdpVdeDataSetVdeWarehNumColumnCustomEditListener());
            c_warehNum2.addColumnChangeListener(new AdpVdeDataSetVdeWarehNumColumnChangeListener());
            Column c_warehName2 = new com.borland.dx.dataset.Column();
            c_warehName2.setModel("VDE_WAREH.VDE_WAREH_NAME");
            c_warehName2.setEditable(false);
            Column c_admWgt2 = new com.borland.dx.dataset.Column();
            c_admWgt2.setModel("ADP_VDE.WEIGHT");
            c_admWgt2.addColumnChangeListener(new AdpVdeDataSetAdmWgtColumnChangeListener());
            Column c_admWgt2T = new com.borland.dx.dataset.Column();
            c_admWgt2T.setModel("ADP_VDE.WEIGHT");
            c_admWgt2T.setColumnName("TTL_WEIGHT");
            // TTL_WEIGHT is an aggregate sum of WEIGHT over all rows.
            c_admWgt2T.setAgg(new com.borland.dx.dataset.AggDescriptor(
                    null, "WEIGHT",
                    new com.borland.dx.dataset.SumAggOperator()));
            c_admWgt2T.setCalcType(2);
            c_admWgt2T.setEditable(false);
            vendeeDataSet.setColumns(new Column[] { c_unitId2, c_admId2,
                    c_vendeeId2, c_vendeeNum2, c_vendeeName2, c_vdeWarehId2,
                    c_warehNum2, c_warehName2, c_admWgt2, c_admWgt2T });
            vendeeDataSet.addEditListener(new AdpVdeDataSetEditListener());
            vendeeDataSet.open();
        }

        // Shops, built like the customer set without the warehouse columns.
        shopDataSet = adpShopDataSet = new com.borland.dx.dataset.StorageDataSet();
        {
            Column c_unitId2 = new com.borland.dx.dataset.Column();
            c_unitId2.setModel("ADP_SHOP.UNIT_ID");
            c_unitId2.setVisible(0);
            Column c_admId2 = new com.borland.dx.dataset.Column();
            c_admId2.setModel("ADP_SHOP.ADP_NUM");
            c_admId2.setVisible(0);
            Column c_vendeeId2 = new com.borland.dx.dataset.Column();
            c_vendeeId2.setModel("ADP_SHOP.SHOP_ID");
            c_vendeeId2.setVisible(0);
            Column c_vendeeNum2 = new com.borland.dx.dataset.Column();
            c_vendeeNum2.setModel("SHOP.SHOP_NUM");
            c_vendeeNum2.setCustomEditable(true);
            c_vendeeNum2.addColumnCustomEditListener(new AdpShopNumColumnCustomEditListener());
            c_vendeeNum2.addColumnChangeListener(new AdpShopNumColumnChangeListener());
            Column c_vendeeName2 = new com.borland.dx.dataset.Column();
            c_vendeeName2.setModel("SHOP.SHOP_NAME");
            c_vendeeName2.setEditable(false);
            Column c_admWgt2 = new com.borland.dx.dataset.Column();
            c_admWgt2.setModel("ADP_SHOP.WEIGHT");
            c_admWgt2.addColumnChangeListener(new AdpVdeDataSetAdmWgtColumnChangeListener());
            Column c_admWgt2T = new com.borland.dx.dataset.Column();
            c_admWgt2T.setModel("ADP_SHOP.WEIGHT");
            c_admWgt2T.setColumnName("TTL_WEIGHT");
            c_admWgt2T.setAgg(new com.borland.dx.dataset.AggDescriptor(
                    null, "WEIGHT",
                    new com.borland.dx.dataset.SumAggOperator()));
            c_admWgt2T.setCalcType(2);
            c_admWgt2T.setEditable(false);
            shopDataSet.setColumns(new Column[] { c_unitId2, c_admId2,
                    c_vendeeId2, c_vendeeNum2, c_vendeeName2, c_admWgt2,
                    c_admWgt2T });
            shopDataSet.addEditListener(new AdpShopDataSetEditListener());
            shopDataSet.open();
        }

        // Suggestion lines: receiving unit, product, class, color, spec and edition plus five
        // quantities; the DEC_QTY model is reused under the names SELL_QTY, STK_ON_HAND, QTY_ACBL,
        // SYN_QTY and RCMD_QTY.
        suggestionDataSet = adpDetailDataSet = new com.borland.dx.dataset.StorageDataSet();
        {
            Column c_unitId7 = new com.borland.dx.dataset.Column();
            c_unitId7.setModel("GDN.RCV_UNIT_ID");
            c_unitId7.setVisible(0);
            Column c_admId7 = new com.borland.dx.dataset.Column();
            c_admId7.setModel("RCV_UNIT.RCV_UNIT_NUM");
            Column c_vendeeId7 = new com.borland.dx.dataset.Column();
            c_vendeeId7.setModel("RCV_UNIT.RCV_UNIT_NAME");
            Column c_prodId7 = new com.borland.dx.dataset.Column();
            c_prodId7.setVisible(0);
            c_prodId7.setModel("PRODUCT.PROD_ID");
            Column c_prodCode7 = new com.borland.dx.dataset.Column();
            c_prodCode7.setModel("PRODUCT.PROD_CODE");
            Column c_prodClsId7 = new com.borland.dx.dataset.Column();
            c_prodClsId7.setVisible(0);
            c_prodClsId7.setModel("PROD_CLS.PROD_CLS_ID");
            Column c_prodClsCode7 = new com.borland.dx.dataset.Column();
            c_prodClsCode7.setModel("PROD_CLS.PROD_CLS_CODE");
            c_prodClsCode7.setVisible(0);
            Column c_prodClsName7 = new com.borland.dx.dataset.Column();
            c_prodClsName7.setModel("PROD_CLS.PROD_NAME");
            Column c_qtyDigit7 = new com.borland.dx.dataset.Column();
            c_qtyDigit7.setModel("PROD_CLS.QTY_DIGIT");
            c_qtyDigit7.setVisible(0);

            Column c_prodCatId7 = new com.borland.dx.dataset.Column();
            c_prodCatId7.setModel("PROD_CAT.PROD_CAT_ID");
            c_prodCatId7.setVisible(0);
            Column c_prodCatName7 = new com.borland.dx.dataset.Column();
            c_prodCatName7.setModel("PROD_CAT.PROD_CAT_NAME");
            c_prodCatName7.setVisible(0);
            Column c_brandId7 = new com.borland.dx.dataset.Column();
            c_brandId7.setModel("BRAND.BRAND_ID");
            c_brandId7.setVisible(0);
            Column c_brandName7 = new com.borland.dx.dataset.Column();
            c_brandName7.setModel("BRAND.BRAND_NAME");
            c_brandName7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                    brandDataSet, new String[] { "BRAND_ID" },
                    new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" },
                    "BRAND_NAME", true));
            c_brandName7.setVisible(0);
            Column c_sectionGrpId7 = new com.borland.dx.dataset.Column();
            c_sectionGrpId7.setModel("PROD_CLS.SPEC_GRP_ID");
            c_sectionGrpId7.setVisible(0);
            Column c_yearVal7 = new com.borland.dx.dataset.Column();
            c_yearVal7.setModel("PROD_CLS.YEAR_VAL");
            c_yearVal7.setVisible(0);
            Column c_colorId7 = new com.borland.dx.dataset.Column();
            c_colorId7.setModel("PRODUCT.COLOR_ID");
            c_colorId7.setVisible(0);
            Column c_colorCode7 = new com.borland.dx.dataset.Column();
            c_colorCode7.setModel("COLOR.COLOR_CODE");
            c_colorCode7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                    caDataSet, new String[] { "COLOR_ID" },
                    new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                    "COLOR_CODE", true));
            c_colorCode7.setVisible(0);
            Column c_colorName7 = new com.borland.dx.dataset.Column();
            c_colorName7.setModel("COLOR.COLOR_NAME");
            c_colorName7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                    caDataSet, new String[] { "COLOR_ID" },
                    new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                    "COLOR_NAME", true));
            Column c_specId7 = new com.borland.dx.dataset.Column();
            c_specId7.setModel("PRODUCT.SPEC_ID");
            c_specId7.setVisible(0);
            Column c_specCode7 = new com.borland.dx.dataset.Column();
            c_specCode7.setModel("SPEC.SPEC_CODE");
            c_specCode7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                    batchDataSet, new String[] { "SPEC_ID" },
                    new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
                    "SPEC_CODE", true));
            c_specCode7.setVisible(0);
            Column c_specNum7 = new com.borland.dx.dataset.Column();
            c_specNum7.setModel("SPEC.SPEC_NUM");
            c_specNum7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                    batchDataSet, new String[] { "SPEC_ID" },
                    new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
                    "SPEC_NUM", true));
            c_specNum7.setVisible(0);
            Column c_specName7 = new com.borland.dx.dataset.Column();
            c_specName7.setModel("SPEC.SPEC_NAME");
            c_specName7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                    batchDataSet, new String[] { "SPEC_ID" },
                    new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
                    "SPEC_NAME", true));
            Column c_edition7 = new com.borland.dx.dataset.Column();
            c_edition7.setModel("PRODUCT.EDITION");
            c_edition7.setVisible(0);
            Column c_editionDesc7 = new com.borland.dx.dataset.Column();
            c_editionDesc7.setModel("SYS_CODE_DESC.EDITION_DESC");
            c_editionDesc7
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            codeDataSet, new String[] { "CODE" },
                            new String[] { "DESCRIPTION" },
                            new String[] { "EDITION" }, "DESCRIPTION", true));

            Column c_stkQty7 = new com.borland.dx.dataset.Column();
            c_stkQty7.setModel("COL_MDL.DEC_QTY");
            c_stkQty7.setColumnName("SELL_QTY");
            c_stkQty7.setCaption(DataModel.getDefault().getCaption("B_SELL_QTY"));
            Column c_ttlStk7 = new com.borland.dx.dataset.Column();
            c_ttlStk7.setModel("COL_MDL.DEC_QTY");
            c_ttlStk7.setColumnName("STK_ON_HAND");
            c_ttlStk7.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
            Column c_acbStk7 = new com.borland.dx.dataset.Column();
            c_acbStk7.setModel("COL_MDL.DEC_QTY");
            c_acbStk7.setColumnName("QTY_ACBL");
            c_acbStk7.setCaption(DataModel.getDefault().getCaption("B_QTY_ACBL"));
            Column c_synStk7 = new com.borland.dx.dataset.Column();
            c_synStk7.setModel("COL_MDL.DEC_QTY");
            c_synStk7.setColumnName("SYN_QTY");
            c_synStk7.setCaption(DataModel.getDefault().getCaption("B_QTY_SYN"));

            Column c_rcmdQty7 = new com.borland.dx.dataset.Column();
            c_rcmdQty7.setModel("COL_MDL.DEC_QTY");
            c_rcmdQty7.setColumnName("RCMD_QTY");
            c_rcmdQty7.setCaption(DataModel.getDefault().getCaption("RCMD_QTY"));
            c_rcmdQty7.addColumnChangeListener(new SuggestionDataSetRcmdQtyColumnChangeListener());

            suggestionDataSet.setColumns(new Column[] { c_unitId7, c_admId7,
                    c_vendeeId7, c_prodId7, c_prodCode7, c_prodClsId7,
                    c_prodClsCode7, c_prodClsName7, c_qtyDigit7, c_prodCatId7,
                    c_prodCatName7, c_brandId7, c_brandName7, c_sectionGrpId7,
                    c_yearVal7, c_colorId7, c_colorCode7, c_colorName7,
                    c_specId7, c_specCode7, c_specNum7, c_specName7, c_edition7,
                    c_editionDesc7, c_stkQty7, c_ttlStk7, c_acbStk7, c_synStk7,
                    c_rcmdQty7 });
            // Rows enter only by loading and leave only where code switches delete on briefly.
            suggestionDataSet.setEnableInsert(false);
            suggestionDataSet.setEnableDelete(false);
            suggestionDataSet.open();
        }

        // Cross-tab shell; its source and layout are set later.
        adpDtlTdDataSet = adpDetailTdDataSet = new com.borland.dx.dataset.TdDataSet();

        // Chosen lines with the suggestion columns, mostly read only; RCMD_QTY is last and its
        // listener pushes each line into the result lines.
        tempDataSet = dtlAllocDataSet = new com.borland.dx.dataset.StorageDataSet();
        {
            Column c_unitId8 = new com.borland.dx.dataset.Column();
            c_unitId8.setModel("GDN.RCV_UNIT_ID");
            c_unitId8.setVisible(0);
            Column c_admId8 = new com.borland.dx.dataset.Column();
            c_admId8.setModel("RCV_UNIT.RCV_UNIT_NUM");
            c_admId8.setEditable(false);
            Column c_vendeeId8 = new com.borland.dx.dataset.Column();
            c_vendeeId8.setModel("RCV_UNIT.RCV_UNIT_NAME");
            c_vendeeId8.setEditable(false);
            Column c_prodId8 = new com.borland.dx.dataset.Column();
            c_prodId8.setVisible(0);
            c_prodId8.setModel("PRODUCT.PROD_ID");
            Column c_prodCode8 = new com.borland.dx.dataset.Column();
            c_prodCode8.setModel("PRODUCT.PROD_CODE");
            c_prodCode8.setEditable(false);
            Column c_prodClsId8 = new com.borland.dx.dataset.Column();
            c_prodClsId8.setVisible(0);
            c_prodClsId8.setModel("PROD_CLS.PROD_CLS_ID");
            Column c_prodClsCode8 = new com.borland.dx.dataset.Column();
            c_prodClsCode8.setModel("PROD_CLS.PROD_CLS_CODE");
            c_prodClsCode8.setVisible(0);
            Column c_prodCatId8 = new com.borland.dx.dataset.Column();
            c_prodCatId8.setModel("PROD_CAT.PROD_CAT_ID");
            c_prodCatId8.setVisible(0);
            Column c_prodCatName8 = new com.borland.dx.dataset.Column();
            c_prodCatName8.setModel("PROD_CAT.PROD_CAT_NAME");
            c_prodCatName8.setVisible(0);
            Column c_brandId8 = new com.borland.dx.dataset.Column();
            c_brandId8.setModel("BRAND.BRAND_ID");
            c_brandId8.setVisible(0);
            Column c_brandName8 = new com.borland.dx.dataset.Column();
            c_brandName8.setModel("BRAND.BRAND_NAME");
            c_brandName8
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            brandDataSet, new String[] { "BRAND_ID" },
                            new String[] { "BRAND_NAME" },
                            new String[] { "BRAND_ID" }, "BRAND_NAME", true));
            c_brandName8.setVisible(0);
            Column c_prodClsName8 = new com.borland.dx.dataset.Column();
            c_prodClsName8.setModel("PROD_CLS.PROD_NAME");
            c_prodClsName8.setEditable(false);
            Column c_qtyDigit8 = new com.borland.dx.dataset.Column();
            c_qtyDigit8.setModel("PROD_CLS.QTY_DIGIT");
            c_qtyDigit8.setVisible(0);
            Column c_specGrpId8 = new com.borland.dx.dataset.Column();
            c_specGrpId8.setModel("PROD_CLS.SPEC_GRP_ID");
            c_specGrpId8.setVisible(0);
            Column c_yearVal8 = new com.borland.dx.dataset.Column();
            c_yearVal8.setModel("PROD_CLS.YEAR_VAL");
            c_yearVal8.setVisible(0);
            Column c_colorId8 = new com.borland.dx.dataset.Column();
            c_colorId8.setModel("PRODUCT.COLOR_ID");
            c_colorId8.setVisible(0);
            Column c_colorCode8 = new com.borland.dx.dataset.Column();
            c_colorCode8.setModel("COLOR.COLOR_CODE");
            c_colorCode8
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            caDataSet, new String[] { "COLOR_ID" },
                            new String[] { "COLOR_CODE" },
                            new String[] { "COLOR_ID" }, "COLOR_CODE", true));
            c_colorCode8.setVisible(0);
            Column c_colorName8 = new com.borland.dx.dataset.Column();
            c_colorName8.setModel("COLOR.COLOR_NAME");
            c_colorName8
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            caDataSet, new String[] { "COLOR_ID" },
                            new String[] { "COLOR_NAME" },
                            new String[] { "COLOR_ID" }, "COLOR_NAME", true));
            c_colorName8.setEditable(false);
            Column c_specId8 = new com.borland.dx.dataset.Column();
            c_specId8.setModel("PRODUCT.SPEC_ID");
            c_specId8.setVisible(0);
            Column c_specCode8 = new com.borland.dx.dataset.Column();
            c_specCode8.setModel("SPEC.SPEC_CODE");
            c_specCode8
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            batchDataSet, new String[] { "SPEC_ID" },
                            new String[] { "SPEC_CODE" },
                            new String[] { "SPEC_ID" }, "SPEC_CODE", true));
            c_specCode8.setVisible(0);
            Column c_specNum8 = new com.borland.dx.dataset.Column();
            c_specNum8.setModel("SPEC.SPEC_NUM");
            c_specNum8
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            batchDataSet, new String[] { "SPEC_ID" },
                            new String[] { "SPEC_NUM" },
                            new String[] { "SPEC_ID" }, "SPEC_NUM", true));
            c_specNum8.setVisible(0);
            Column c_specName8 = new com.borland.dx.dataset.Column();
            c_specName8.setModel("SPEC.SPEC_NAME");
            c_specName8
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            batchDataSet, new String[] { "SPEC_ID" },
                            new String[] { "SPEC_NAME" },
                            new String[] { "SPEC_ID" }, "SPEC_NAME", true));
            c_specName8.setEditable(false);
            Column c_edition8 = new com.borland.dx.dataset.Column();
            c_edition8.setModel("PRODUCT.EDITION");
            c_edition8.setVisible(0);
            Column c_editionDesc8 = new com.borland.dx.dataset.Column();
            c_editionDesc8.setModel("SYS_CODE_DESC.EDITION_DESC");
            c_editionDesc8
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            codeDataSet, new String[] { "CODE" },
                            new String[] { "DESCRIPTION" },
                            new String[] { "EDITION" }, "DESCRIPTION", true));
            c_editionDesc8.setEditable(false);

            // Add stock part column.
            Column c_stkQty8 = new com.borland.dx.dataset.Column();
            c_stkQty8.setModel("COL_MDL.DEC_QTY");
            c_stkQty8.setColumnName("SELL_QTY");
            c_stkQty8.setCaption(DataModel.getDefault().getCaption("B_SELL_QTY"));
            c_stkQty8.setEditable(false);
            c_stkQty8.setVisible(0);
            Column c_ttlStk8 = new com.borland.dx.dataset.Column();
            c_ttlStk8.setModel("COL_MDL.DEC_QTY");
            c_ttlStk8.setColumnName("STK_ON_HAND");
            c_ttlStk8.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
            c_ttlStk8.setEditable(false);
            c_ttlStk8.setVisible(0);
            Column c_acbStk8 = new com.borland.dx.dataset.Column();
            c_acbStk8.setModel("COL_MDL.DEC_QTY");
            c_acbStk8.setColumnName("QTY_ACBL");
            c_acbStk8.setCaption(DataModel.getDefault().getCaption("B_QTY_ACBL"));
            c_acbStk8.setEditable(false);
            Column c_synStk8 = new com.borland.dx.dataset.Column();
            c_synStk8.setModel("COL_MDL.DEC_QTY");
            c_synStk8.setColumnName("STK_ON_HAND");
            // The later setColumnName wins, so this column is named SYN_QTY.
            c_synStk8.setColumnName("SYN_QTY");
            c_synStk8.setCaption(DataModel.getDefault().getCaption("B_QTY_SYN"));
            c_synStk8.setEditable(false);
            c_synStk8.setVisible(0);

            Column c_rcmdQty8 = new com.borland.dx.dataset.Column();
            c_rcmdQty8.setModel("COL_MDL.DEC_QTY");
            c_rcmdQty8.setColumnName("RCMD_QTY");
            c_rcmdQty8.setCaption(DataModel.getDefault().getCaption("RCMD_QTY"));
            c_rcmdQty8.addColumnChangeListener(new DtlAllocDataSetRcmdQtyColumnChangeListener());
            c_rcmdQty8.setCustomEditable(true);
            c_rcmdQty8.setVisible(0);

            tempDataSet.setColumns(new Column[] { c_unitId8, c_admId8,
                    c_vendeeId8, c_prodId8, c_prodCode8, c_prodClsId8,
                    c_prodClsCode8, c_prodCatId8, c_prodCatName8, c_brandId8,
                    c_brandName8, c_prodClsName8, c_qtyDigit8, c_specGrpId8,
                    c_yearVal8, c_colorId8, c_colorCode8, c_colorName8,
                    c_specId8, c_specCode8, c_specNum8, c_specName8,
                    c_edition8, c_editionDesc8, c_stkQty8, c_ttlStk8,
                    c_acbStk8, c_synStk8, c_rcmdQty8 });
            tempDataSet.setEnableInsert(false);
            tempDataSet.setEnableDelete(false);
            tempDataSet.open();
        }

        adpDetailTd = dtlAllocTdDataSet = new com.borland.dx.dataset.TdDataSet();
        // Built here as the unit lines (ADP_DTL_ALLOC) under the name allocDataSet2; the names are
        // swapped further down.
        allocDataSet2 = adpDtlAllocDataSet = new com.borland.dx.dataset.StorageDataSet();
        {
            Column c_unitId10 = new com.borland.dx.dataset.Column();
            c_unitId10.setModel("ADP_DTL_ALLOC.UNIT_ID");
            c_unitId10.setVisible(0);
            Column c_prodId10 = new com.borland.dx.dataset.Column();
            c_prodId10.setModel("PRODUCT.PROD_ID");
            c_prodId10.setVisible(0);
            Column c_prodCode10 = new com.borland.dx.dataset.Column();
            c_prodCode10.setModel("PRODUCT.PROD_CODE");
            Column c_prodClsId10 = new com.borland.dx.dataset.Column();
            c_prodClsId10.setModel("PROD_CLS.PROD_CLS_ID");
            c_prodClsId10.setVisible(0);
            Column c_prodClsCode10 = new com.borland.dx.dataset.Column();
            c_prodClsCode10.setModel("PROD_CLS.PROD_CLS_CODE");
            c_prodClsCode10.setVisible(0);
            Column c_prodClsName10 = new com.borland.dx.dataset.Column();
            c_prodClsName10.setModel("PROD_CLS.PROD_NAME");
            Column c_qtyDigit10 = new com.borland.dx.dataset.Column();
            c_qtyDigit10.setModel("PROD_CLS.QTY_DIGIT");
            c_qtyDigit10.setVisible(0);
            Column c_prodCatId10 = new com.borland.dx.dataset.Column();
            c_prodCatId10.setVisible(0);
            c_prodCatId10.setModel("PROD_CAT.PROD_CAT_ID");
            Column c_prodCatName10 = new com.borland.dx.dataset.Column();
            c_prodCatName10.setModel("PROD_CAT.PROD_CAT_NAME");
            c_prodCatName10.setVisible(0);
            Column c_brandId10 = new com.borland.dx.dataset.Column();
            c_brandId10.setModel("BRAND.BRAND_ID");
            c_brandId10.setVisible(0);
            Column c_brandName10 = new com.borland.dx.dataset.Column();
            c_brandName10.setModel("BRAND.BRAND_NAME");
            c_brandName10
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            brandDataSet, new String[] { "BRAND_ID" },
                            new String[] { "BRAND_NAME" },
                            new String[] { "BRAND_ID" }, "BRAND_NAME", true));
            c_brandName10.setVisible(0);
            Column c_colorId10 = new com.borland.dx.dataset.Column();
            c_colorId10.setModel("PROD_CLS.COLOR_ID");
            c_colorId10.setVisible(0);
            Column c_colorCode10 = new com.borland.dx.dataset.Column();
            c_colorCode10
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            caDataSet, new String[] { "COLOR_ID" },
                            new String[] { "COLOR_CODE" },
                            new String[] { "COLOR_ID" }, "COLOR_CODE", true));
            c_colorCode10.setVisible(0);
            c_colorCode10.setModel("COLOR.COLOR_CODE");
            Column c_colorName10 = new com.borland.dx.dataset.Column();
            c_colorName10.setModel("COLOR.COLOR_NAME");
            c_colorName10
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            caDataSet, new String[] { "COLOR_ID" },
                            new String[] { "COLOR_NAME" },
                            new String[] { "COLOR_ID" }, "COLOR_NAME", true));
            Column c_productCatId10 = new com.borland.dx.dataset.Column();
            c_productCatId10.setModel("PRODUCT.EDITION");
            c_productCatId10.setVisible(0);
            Column c_productCatName10 = new com.borland.dx.dataset.Column();
            c_productCatName10.setModel("SYS_CODE_DESC.EDITION_DESC");
            c_productCatName10
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            codeDataSet, new String[] { "CODE" },
                            new String[] { "DESCRIPTION" },
                            new String[] { "EDITION" }, "DESCRIPTION", true));
            Column c_zsId10 = new com.borland.dx.dataset.Column();
            c_zsId10.setModel("PROD_CLS.SPEC_ID");
            c_zsId10.setVisible(0);
            Column c_zsCode10 = new com.borland.dx.dataset.Column();
            c_zsCode10.setVisible(0);
            c_zsCode10.setModel("SPEC.SPEC_CODE");
            c_zsCode10
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            batchDataSet, new String[] { "SPEC_ID" },
                            new String[] { "SPEC_CODE" },
                            new String[] { "SPEC_ID" }, "SPEC_CODE", true));
            Column c_zsNum10 = new com.borland.dx.dataset.Column();
            c_zsNum10.setModel("SPEC.SPEC_NUM");
            c_zsNum10
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            batchDataSet, new String[] { "SPEC_ID" },
                            new String[] { "SPEC_NUM" },
                            new String[] { "SPEC_ID" }, "SPEC_NUM", true));
            c_zsNum10.setVisible(0);
            Column c_zsName10 = new com.borland.dx.dataset.Column();
            c_zsName10.setModel("SPEC.SPEC_NAME");
            c_zsName10
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            batchDataSet, new String[] { "SPEC_ID" },
                            new String[] { "SPEC_NAME" },
                            new String[] { "SPEC_ID" }, "SPEC_NAME", true));
            Column c_admId10 = new com.borland.dx.dataset.Column();
            c_admId10.setModel("ADP_DTL_ALLOC.RCV_UNIT_ID");
            c_admId10.setVisible(0);
            Column c_admName10 = new com.borland.dx.dataset.Column();
            c_admName10.setModel("RCV_UNIT.RCV_UNIT_NUM");
            Column c_admUnit10 = new com.borland.dx.dataset.Column();
            c_admUnit10.setModel("RCV_UNIT.RCV_UNIT_NAME");
            Column c_seqNum10 = new com.borland.dx.dataset.Column();
            c_seqNum10.setModel("ADP_DTL_ALLOC.ADP_NUM");
            c_seqNum10.setVisible(0);
            Column c_admId10S = new com.borland.dx.dataset.Column();
            // QTY is checked by ResultDataSetQtyColumnChangeListener.
            c_admId10S.setModel("ADP_DTL_ALLOC.QTY");
            c_admId10S
                    .addColumnChangeListener(new ResultDataSetQtyColumnChangeListener());

            Column c_rcmdQty10 = new com.borland.dx.dataset.Column();
            c_rcmdQty10.setModel("COL_MDL.DEC_QTY");
            c_rcmdQty10.setColumnName("RCMD_QTY");
            c_rcmdQty10
                    .setCaption(DataModel.getDefault().getCaption("RCMD_QTY"));
            c_rcmdQty10.setVisible(0);

            allocDataSet2.setColumns(new Column[] { c_unitId10, c_admId10,
                    c_admName10, c_admUnit10, c_prodId10, c_prodCode10,
                    c_prodClsId10, c_prodClsCode10, c_prodClsName10,
                    c_qtyDigit10, c_prodCatId10, c_prodCatName10, c_brandId10,
                    c_brandName10, c_colorId10, c_colorCode10, c_colorName10,
                    c_zsId10, c_zsCode10, c_zsNum10, c_zsName10, c_productCatId10,
                    c_productCatName10, c_seqNum10, c_admId10S, c_rcmdQty10 });
            // Code opens inserts on the unit lines only inside copyToAdpDetailAlloc.
            allocDataSet2.setEnableInsert(false);
            allocDataSet2.open();
        }
        groupedDataSet = new com.borland.dx.dataset.TdDataSet();

        // The filter and delete listeners go on the unit lines set, which is resultDataSet after
        // the swap.
        allocDataSet2.addRowFilterListener(new AdpDtlAllocDataSetRowFilterListener());
        allocDataSet2.addEditListener(new AdpDtlAllocDataSetEditListener());
        // Built here as the per-product plan lines (ADP_DTL with PLAN_QTY); after the swap it is
        // allocDataSet2.
        resultDataSet = new com.borland.dx.dataset.StorageDataSet();
        {
            Column c_unitId12 = new com.borland.dx.dataset.Column();
            c_unitId12.setModel("ADP_DTL.UNIT_ID");
            c_unitId12.setVisible(0);
            Column c_seqNum12 = new com.borland.dx.dataset.Column();
            c_seqNum12.setModel("ADP_DTL.ADP_NUM");
            c_seqNum12.setVisible(0);
            Column c_prodId12 = new com.borland.dx.dataset.Column();
            c_prodId12.setModel("ADP_DTL.PROD_ID");
            c_prodId12.setVisible(0);
            Column c_prodCode12 = new com.borland.dx.dataset.Column();
            c_prodCode12.setModel("PRODUCT.PROD_CODE");
            Column c_prodClsId12 = new com.borland.dx.dataset.Column();
            c_prodClsId12.setVisible(0);
            c_prodClsId12.setModel("PROD_CLS.PROD_CLS_ID");
            Column c_prodClsCode12 = new com.borland.dx.dataset.Column();
            c_prodClsCode12.setModel("PROD_CLS.PROD_CLS_CODE");
            c_prodClsCode12.setVisible(0);
            Column c_prodClsName12 = new com.borland.dx.dataset.Column();
            c_prodClsName12.setModel("PROD_CLS.PROD_NAME");
            Column c_qtyDigit12 = new com.borland.dx.dataset.Column();
            c_qtyDigit12.setModel("PROD_CLS.QTY_DIGIT");
            c_qtyDigit12.setVisible(0);
            Column c_brandId12 = new com.borland.dx.dataset.Column();
            c_brandId12.setModel("PROD_CLS.SPEC_GRP_ID");
            c_brandId12.setVisible(0);
            Column c_prodId12A = new com.borland.dx.dataset.Column();
            c_prodId12A.setModel("PRODUCT.COLOR_ID");
            c_prodId12A.setVisible(0);
            Column c_prodCode12A = new com.borland.dx.dataset.Column();
            c_prodCode12A.setModel("COLOR.COLOR_CODE");
            c_prodCode12A
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            caDataSet, new String[] { "COLOR_ID" },
                            new String[] { "COLOR_CODE" },
                            new String[] { "COLOR_ID" }, "COLOR_CODE", true));
            c_prodCode12A.setVisible(0);
            Column c_prodClsCode12A = new com.borland.dx.dataset.Column();
            c_prodClsCode12A.setModel("COLOR.COLOR_NAME");
            c_prodClsCode12A
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            caDataSet, new String[] { "COLOR_ID" },
                            new String[] { "COLOR_NAME" },
                            new String[] { "COLOR_ID" }, "COLOR_NAME", true));
            Column c_zsId12A = new com.borland.dx.dataset.Column();
            c_zsId12A.setModel("PRODUCT.SPEC_ID");
            c_zsId12A.setVisible(0);
            Column c_zsCode12A = new com.borland.dx.dataset.Column();
            c_zsCode12A.setModel("SPEC.SPEC_CODE");
            c_zsCode12A
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            batchDataSet, new String[] { "SPEC_ID" },
                            new String[] { "SPEC_CODE" },
                            new String[] { "SPEC_ID" }, "SPEC_CODE", true));
            c_zsCode12A.setVisible(0);
            Column c_zsNum12A = new com.borland.dx.dataset.Column();
            c_zsNum12A.setModel("SPEC.SPEC_NUM");
            c_zsNum12A
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            batchDataSet, new String[] { "SPEC_ID" },
                            new String[] { "SPEC_NUM" },
                            new String[] { "SPEC_ID" }, "SPEC_NUM", true));
            c_zsNum12A.setVisible(0);
            Column c_zsName12 = new com.borland.dx.dataset.Column();
            c_zsName12.setModel("SPEC.SPEC_NAME");
            c_zsName12
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            batchDataSet, new String[] { "SPEC_ID" },
                            new String[] { "SPEC_NAME" },
                            new String[] { "SPEC_ID" }, "SPEC_NAME", true));
            Column c_edition12 = new com.borland.dx.dataset.Column();
            c_edition12.setModel("PRODUCT.EDITION");
            c_edition12.setVisible(0);
            Column c_editionDesc12 = new com.borland.dx.dataset.Column();
            c_editionDesc12.setModel("SYS_CODE_DESC.EDITION_DESC");
            c_editionDesc12
                    .setPickList(new com.borland.dx.dataset.PickListDescriptor(
                            codeDataSet, new String[] { "CODE" },
                            new String[] { "DESCRIPTION" },
                            new String[] { "EDITION" }, "DESCRIPTION", true));
            Column c_planQty12 = new com.borland.dx.dataset.Column();
            c_planQty12.setModel("ADP_DTL.PLAN_QTY");
            Column c_remark12 = new com.borland.dx.dataset.Column();
            c_remark12.setModel("ADP_DTL.REMARKS");
            resultDataSet.setColumns(new Column[] { c_unitId12, c_seqNum12,
                    c_prodId12, c_prodCode12, c_prodClsId12, c_prodClsCode12,
                    c_prodClsName12, c_qtyDigit12, c_brandId12, c_prodId12A,
                    c_prodCode12A, c_prodClsCode12A, c_zsId12A, c_zsCode12A,
                    c_zsNum12A, c_zsName12, c_edition12, c_editionDesc12,
                    c_planQty12, c_remark12 });
            resultDataSet.open();
        }
        // The result table and the code that fills it read the lines per receiving unit and product
        // (RCV_UNIT_ID, QTY) from resultDataSet and write the planned quantity per product (PLAN_QTY)
        // to allocDataSet2: each gets the set built for it above.
        StorageDataSet unitLines = allocDataSet2;
        // adpDtlAllocDataSet is not swapped and stays the same object as resultDataSet.
        allocDataSet2 = resultDataSet;
        resultDataSet = unitLines;
        // Receiving unit summary; historyDataSet and adpAllocDataSet name the same set.
        historyDataSet = adpAllocDataSet = new com.borland.dx.dataset.StorageDataSet();
        historyDataSet.addNavigationListener(new ResultRcvDataSetNavigationListener());
        {
            Column c_unitId13 = new com.borland.dx.dataset.Column();
            c_unitId13.setModel("ADP_DTL_ALLOC.RCV_UNIT_ID");
            c_unitId13.setVisible(0);
            Column c_admId13 = new com.borland.dx.dataset.Column();
            c_admId13.setModel("RCV_UNIT.RCV_UNIT_NUM");
            c_admId13.setCustomEditable(true);
            c_admId13
                    .addColumnCustomEditListener(new AdpAllocDataSetRcvUnitNumColumnCustomEditListener());
            c_admId13
                    .addColumnChangeListener(new AdpAllocDataSetRcvUnitNumColumnChangeListener());
            Column c_vendeeId13 = new com.borland.dx.dataset.Column();
            c_vendeeId13.setModel("RCV_UNIT.RCV_UNIT_NAME");
            c_vendeeId13.setEditable(false);
            Column c_ibcId13 = new com.borland.dx.dataset.Column();
            c_ibcId13.setVisible(0);
            c_ibcId13.setModel("PSC.VDE_FSCL_UNIT_ID");
            Column c_rcvQtySum13 = new com.borland.dx.dataset.Column();
            c_rcvQtySum13.setModel("PSC.TTL_BOX");
            c_rcvQtySum13.setColumnName("RCV_BOX_SUM");
            c_rcvQtySum13.setVisible(0);
            Column c_adpQtySum13 = new com.borland.dx.dataset.Column();
            c_adpQtySum13.setModel("PSC.TTL_QTY");
            c_adpQtySum13.setColumnName("RCV_QTY_SUM");
            Column c_rate13 = new com.borland.dx.dataset.Column();
            // CR_BAL is filled by syncReceiveUnits with the account balance in batch mode.
            c_rate13.setModel("CA.CR_BAL");
            historyDataSet.setColumns(new Column[] { c_unitId13, c_admId13,
                    c_vendeeId13, c_ibcId13, c_rcvQtySum13, c_adpQtySum13,
                    c_rate13 });
            historyDataSet.setEnableInsert(false);
            historyDataSet.setEnableDelete(false);
            // The user cannot edit, insert or delete here; syncReceiveUnits opens insert and
            // delete only while it rebuilds.
            historyDataSet.setEditable(false);
            historyDataSet.open();
        }

        setTitle(DataModel.getDefault().getCaption("RESTOCK_ADMEASURE"));
        setIconifiable(true);
        setResizable(true);
        setMaximizable(true);
        setClosable(true);

        mainToolBar = new javax.swing.JToolBar(DataModel.getDefault()
                .getCaption("TOOL_BAR"));
        this.getContentPane().add(mainToolBar, BorderLayout.NORTH);

        closeButton = new javax.swing.JButton();
        closeButton.setAction(closeAction);
        closeButton.setText("");
        mainToolBar.add(closeButton);
        mainToolBar.addSeparator();

        // The buttons show only icons, and their field names differ from their actions:
        // cancelButton2 carries refreshAction, allocateButton saveAction, allocDataSet
        // removeAction and closeButton2 generateAction.
        cancelButton2 = new javax.swing.JButton();
        cancelButton2.setAction(refreshAction);
        cancelButton2.setText("");
        mainToolBar.add(cancelButton2);
        mainToolBar.addSeparator();

        newButton = new javax.swing.JButton();
        newButton.setAction(newAction);
        newButton.setText("");
        mainToolBar.add(newButton);

        allocateButton = new javax.swing.JButton();
        allocateButton.setAction(saveAction);
        allocateButton.setText("");
        mainToolBar.add(allocateButton);

        cancelButton = new javax.swing.JButton();
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        mainToolBar.add(cancelButton);
        mainToolBar.addSeparator();

        allocDataSet = new javax.swing.JButton();
        allocDataSet.setAction(removeAction);
        allocDataSet.setText("");
        mainToolBar.add(allocDataSet);
        mainToolBar.addSeparator();

        closeButton2 = new javax.swing.JButton();
        closeButton2.setAction(generateAction);
        closeButton2.setText("");
        mainToolBar.add(closeButton2);
        mainToolBar.addSeparator();

        detailCheckBox = new JCheckBox();
        // Ticked by default; updateButtonStates may untick it for lack of permission.
        detailCheckBox.setSelected(true);
        detailCheckBox.setText(java.text.MessageFormat.format(
                DataModel.getDefault().getCaption("AUTO_ACTION"),
                DataModel.getDefault().getCaption("CHECK")));
        mainToolBar.add(detailCheckBox);

        toolBarLayoutPanel = new javax.swing.JPanel();
        GridBagLayout gridBagToolBarLayout = new GridBagLayout();
        gridBagToolBarLayout.rowWeights = new double[] { 1 };
        gridBagToolBarLayout.columnWeights = new double[] { 0, 0, 0 };
        gridBagToolBarLayout.columnWidths = new int[] { 5, 0, 0 };
        toolBarLayoutPanel.setLayout(gridBagToolBarLayout);
        mainToolBar.add(toolBarLayoutPanel);

        adpNumPanel = new javax.swing.JPanel();
        toolBarLayoutPanel.add(adpNumPanel, new GridBagConstraints(0, 0, 1, 1,
                1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));
        adpNumPanel.setLayout(new BorderLayout(0, 0));

        adpNumLabel = new javax.swing.JLabel();
        adpNumLabel.setText(DataModel.getDefault().getLabel("ADP.ADP_NUM"));
        toolBarLayoutPanel.add(adpNumLabel, new GridBagConstraints(1, 0, 1, 1,
                0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));

        modeComboBox = new JdbComboBox();
        modeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                10));
        // Every selection change reloads the plan through this listener.
        modeComboBox.addActionListener(new AdpNumLookupActionListener());
        toolBarLayoutPanel.add(modeComboBox, new GridBagConstraints(2, 0, 1, 1,
                0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        perspectiveButton = new javax.swing.JButton();
        perspectiveButton.setAction(perspectiveAction);
        perspectiveButton.setText("");
        mainToolBar.add(perspectiveButton);

        perspectivePopupMenu = new javax.swing.JPopupMenu();

        firstPerspectiveMenuItem = new javax.swing.JMenuItem();
        firstPerspectiveMenuItem.setText(DataModel.getDefault().getCaption(
                "RCV_UNIT"));
        perspectivePopupMenu.add(firstPerspectiveMenuItem);
        firstPerspectiveMenuItem
                .addActionListener(new PerspectiveMenuItemActionListener());

        menuItem = new javax.swing.JMenuItem();
        menuItem.setText(DataModel.getDefault().getCaption("SUGGESTION"));
        perspectivePopupMenu.add(menuItem);
        menuItem.addActionListener(new PerspectiveMenuItemActionListener());

        resultMenuItem = new javax.swing.JMenuItem();
        resultMenuItem.setText(DataModel.getDefault().getCaption("RESULT"));
        perspectivePopupMenu.add(resultMenuItem);
        resultMenuItem.addActionListener(new PerspectiveMenuItemActionListener());

        perspectiveGroup = new javax.swing.ButtonGroup();
        perspectiveGroup.add(firstPerspectiveMenuItem);
        perspectiveGroup.add(menuItem);
        perspectiveGroup.add(resultMenuItem);

        mainSplitPane = new javax.swing.JSplitPane();
        mainSplitPane.setOneTouchExpandable(true);
        mainSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        this.getContentPane().add(mainSplitPane, java.awt.BorderLayout.CENTER);

        headerPanel2 = new javax.swing.JPanel();
        headerPanel2.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("CONTENT"),
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
                0, 0, 5, 0, 5 };
        gridBagLayout1.rowHeights = new int[] { 0, 0, 0, 5 };
        headerPanel2.setLayout(gridBagLayout1);
        mainSplitPane.setTopComponent(headerPanel2);

        caLabel = new javax.swing.JLabel();
        caLabel.setForeground(java.awt.SystemColor.activeCaption);
        caLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        headerPanel2.add(caLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        caPanel = new javax.swing.JPanel();
        caPanel.setLayout(new BorderLayout());
        headerPanel2.add(caPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        warehNumField = new JdbTextField();
        warehNumField.setColumns(8);
        caPanel.add(warehNumField);
        warehNumField.setDataSet(masterDataSet);
        warehNumField.setColumnName("WAREH_NUM");

        actionButton = new JdbButton();
        actionButton.setDataSet(masterDataSet);
        actionButton.setColumnName("WAREH_NUM");
        actionButton.setMargin(new Insets(0, 0, 0, 0));
        actionButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        caPanel.add(actionButton, BorderLayout.EAST);

        vendeeLabel = new JLabel();
        vendeeLabel
                .setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        headerPanel2.add(vendeeLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        vendeeField = new JdbTextField();
        vendeeField.setColumns(16);
        vendeeField.setEditable(false);
        vendeeField.setDataSet(masterDataSet);
        vendeeField.setColumnName("WAREH_NAME");
        headerPanel2.add(vendeeField, new GridBagConstraints(5, 0, 1, 1, 1, 0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        docTypeLabel = new JLabel();
        docTypeLabel.setText(java.text.MessageFormat.format(DataModel
                .getDefault().getLabel("TYPE_OF"), DataModel.getDefault()
                .getCaption("DOCUMENT")));
        headerPanel2.add(docTypeLabel,
                new GridBagConstraints(7, 0, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        docTypeComboBox = new JComboBox();
        docTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 10));
        docTypeComboBox.addItemListener(new DocTypeComboItemListener());
        headerPanel2.add(docTypeComboBox,
                new GridBagConstraints(8, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        shopLabel = new JLabel();
        shopLabel.setText(DataModel.getDefault().getLabel("SLC.SLC_TYPE"));
        shopLabel.setForeground(SystemColor.activeCaption);
        headerPanel2.add(shopLabel, new GridBagConstraints(10, 0, 1, 1, 0, 0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        codeComboBox = new JdbComboBox();
        codeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                10));
        codeComboBox.setDataSet(masterDataSet);
        codeComboBox.setColumnName("SLC_TYPE_DESC");
        // codeComboBox and ibcTypeBox share grid cell 11, and shopLabel and codeLabel cell 10;
        // only one pair is visible at a time.
        headerPanel2.add(codeComboBox, new GridBagConstraints(11, 0, 1, 1, 0, 0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        codeLabel = new JLabel();
        codeLabel.setText(DataModel.getDefault().getLabel("IBC.IBC_TYPE"));
        codeLabel.setForeground(SystemColor.activeCaption);
        codeLabel.setVisible(false);
        headerPanel2.add(codeLabel, new GridBagConstraints(10, 0, 1, 1, 0, 0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ibcTypeBox = new JdbComboBox();
        ibcTypeBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                10));
        ibcTypeBox.setDataSet(masterDataSet);
        ibcTypeBox.setColumnName("IBC_TYPE_DESC");
        ibcTypeBox.setVisible(false);
        headerPanel2.add(ibcTypeBox, new GridBagConstraints(11, 0, 1, 1, 0, 0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        caCheckBox = new JCheckBox();
        caCheckBox.setText(resourceBundle.getString("SINGLE_RECEIVER"));
        caCheckBox.addActionListener(new SingleReceiverCheckActionListener());
        headerPanel2.add(caCheckBox, new GridBagConstraints(13, 0, 1, 1, 0, 0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));
        // Starts hidden; it is handed to wireWorker.attachDesktop when the frame opens.
        bottomPanel = new JPanel();
        headerPanel2.add(bottomPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 5));
        bottomPanel.setLayout(new BorderLayout(0, 0));
        bottomPanel.setVisible(false);

        qtyLabel = new JLabel();
        qtyLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NUM"));
        headerPanel2.add(qtyLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                        0, 0, 0), 0, 0));
        // The single customer and shop fields in rows 2 and 3 start hidden.
        qtyLabel.setVisible(false);

        normalPanel = new JPanel();
        normalPanel.setLayout(new BorderLayout());
        normalPanel.setVisible(false);

        headerPanel2.add(normalPanel, new GridBagConstraints(2, 2, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        numTextField = new JdbTextField();
        numTextField.setDataSet(vendeeDataSet);
        numTextField.setColumnName("VENDEE_NUM");

        normalPanel.add(numTextField, BorderLayout.CENTER);

        browseButton = new JdbButton();
        browseButton.setDataSet(vendeeDataSet);
        browseButton.setColumnName("VENDEE_NUM");
        browseButton.setMargin(new Insets(0, 0, 0, 0));
        browseButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        normalPanel.add(browseButton, BorderLayout.EAST);

        dateLabel = new JLabel();
        dateLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
        dateLabel.setVisible(false);
        headerPanel2.add(dateLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        dateField = new JdbTextField();
        dateField.setEditable(false);
        dateField.setDataSet(vendeeDataSet);
        dateField.setColumnName("VENDEE_NAME");
        dateField.setVisible(false);
        headerPanel2.add(dateField, new GridBagConstraints(5, 2, 1, 1, 1, 0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        remarkLabel = new JLabel();
        remarkLabel.setText(DataModel.getDefault().getLabel(
                "VDE_WAREH.VDE_WAREH_NUM"));
        remarkLabel.setVisible(false);
        headerPanel2.add(remarkLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ratioPanel = new JPanel();
        ratioPanel.setLayout(new BorderLayout());
        ratioPanel.setVisible(false);
        headerPanel2.add(ratioPanel, new GridBagConstraints(8, 2, 1, 1, 0, 0,
                java.awt.GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        codeField = new JdbTextField();
        codeField.setDataSet(vendeeDataSet);
        codeField.setColumnName("VDE_WAREH_NUM");
        ratioPanel.add(codeField);

        vdeWarehNumFindButton = new JdbButton();
        vdeWarehNumFindButton.setDataSet(vendeeDataSet);
        vdeWarehNumFindButton.setColumnName("VDE_WAREH_NUM");
        vdeWarehNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        vdeWarehNumFindButton.setIcon(new ImageIcon(this.getClass()
                .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        ratioPanel.add(vdeWarehNumFindButton, BorderLayout.EAST);

        vdeWarehNameLabel = new JLabel();
        vdeWarehNameLabel.setText(DataModel.getDefault().getLabel(
                "VDE_WAREH.VDE_WAREH_NAME"));
        vdeWarehNameLabel.setVisible(false);
        headerPanel2.add(vdeWarehNameLabel, new GridBagConstraints(10, 2, 1, 1,
                0, 0, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        remarkField = new JdbTextField();
        remarkField.setDataSet(vendeeDataSet);
        remarkField.setColumnName("VDE_WAREH_NAME");
        remarkField.setEditable(false);
        remarkField.setVisible(false);

        headerPanel2.add(remarkField, new GridBagConstraints(11, 2, 1, 1, 0, 0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        ibcLabel = new JLabel();
        ibcLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        ibcLabel.setVisible(false);
        headerPanel2.add(ibcLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                        0, 0, 0), 0, 0));

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.setVisible(false);
        headerPanel2.add(buttonPanel, new GridBagConstraints(2, 3, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        ibcField = new JdbTextField();
        ibcField.setDataSet(shopDataSet);
        ibcField.setColumnName("SHOP_NUM");
        buttonPanel.add(ibcField);

        ibcButton = new JdbButton();
        ibcButton.setDataSet(shopDataSet);
        ibcButton.setColumnName("SHOP_NUM");
        ibcButton.setMargin(new Insets(0, 0, 0, 0));
        ibcButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        buttonPanel.add(ibcButton, BorderLayout.EAST);

        ibcRemarkLabel = new JLabel();
        ibcRemarkLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        ibcRemarkLabel.setVisible(false);
        headerPanel2.add(ibcRemarkLabel, new GridBagConstraints(4, 3, 1, 1, 0,
                0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        ibcRemarkField = new JdbTextField();
        ibcRemarkField.setEditable(false);
        ibcRemarkField.setDataSet(shopDataSet);
        ibcRemarkField.setColumnName("SHOP_NAME");
        ibcRemarkField.setVisible(false);
        headerPanel2.add(ibcRemarkField, new GridBagConstraints(5, 3, 1, 1, 1,
                0, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        lineTabPanel = new JPanel();
        lineTabPanel.setLayout(new BorderLayout());
        headerPanel2.add(lineTabPanel, new GridBagConstraints(1, 4, 1, 1, 0, 1,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));

        tabbedPane = new javax.swing.JTabbedPane();
        mainSplitPane.setBottomComponent(tabbedPane);

        cardLayout = new java.awt.CardLayout();

        cardPanel = new javax.swing.JPanel();
        cardPanel.setLayout(cardLayout);
        tabbedPane.addTab(DataModel.getDefault().getCaption("RCV_UNIT"), null,
                cardPanel, null);

        summaryPanel = new javax.swing.JPanel();
        summaryPanel.setLayout(new BorderLayout());
        cardPanel.add(summaryPanel, "vendeePanel");

        toolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption(
                "VENDEE"));
        summaryPanel.add(toolBar, java.awt.BorderLayout.NORTH);

        // Customer toolbar: addRowButton adds, resultClearButton batch adds, suggestRefreshButton
        // deletes and addProductButton clears.
        addRowButton = new javax.swing.JButton();
        addRowButton.setAction(vendeeNewAction);
        addRowButton.setText("");
        toolBar.add(addRowButton);

        resultClearButton = new javax.swing.JButton();
        resultClearButton.setAction(vendeeBatchAction);
        resultClearButton.setText("");
        toolBar.add(resultClearButton);

        suggestRefreshButton = new javax.swing.JButton();
        suggestRefreshButton.setAction(vendeeDeleteAction);
        suggestRefreshButton.setText("");
        toolBar.add(suggestRefreshButton);

        addProductButton = new javax.swing.JButton();
        addProductButton.setAction(vendeeClearAction);
        addProductButton.setText("");
        toolBar.add(addProductButton);

        detailScrollPane = new TableScrollPane();
        summaryPanel.add(detailScrollPane);

        vendeeTable = new JdbTable();
        vendeeTable.setName("vendeeTable");
        detailScrollPane.setPreferredSize(new java.awt.Dimension(vendeeTable
                .getRowHeight() * 35, vendeeTable.getRowHeight() * 5));
        detailScrollPane.setViewportView(vendeeTable);
        vendeeTable.setDataSet(vendeeDataSet);

        bodyPanel = new javax.swing.JPanel();
        bodyPanel.setLayout(new BorderLayout());
        cardPanel.add(bodyPanel, "shopPanel");

        shopToolBar = new javax.swing.JToolBar(DataModel.getDefault()
                .getCaption("SHOP"));
        bodyPanel.add(shopToolBar, java.awt.BorderLayout.NORTH);

        // Shop toolbar: shopNewButton adds, shopBatchButton batch adds, shopDeleteButton deletes
        // and ibcTypeButton clears.
        shopNewButton = new javax.swing.JButton();
        shopNewButton.setAction(shopNewAction);
        shopNewButton.setText("");
        shopToolBar.add(shopNewButton);

        shopBatchButton = new javax.swing.JButton();
        shopBatchButton.setAction(shopBatchAction);
        shopBatchButton.setText("");
        shopToolBar.add(shopBatchButton);

        shopDeleteButton = new javax.swing.JButton();
        shopDeleteButton.setAction(shopDeleteAction);
        shopDeleteButton.setText("");
        shopToolBar.add(shopDeleteButton);

        ibcTypeButton = new javax.swing.JButton();
        ibcTypeButton.setAction(shopClearAction);
        ibcTypeButton.setText("");
        shopToolBar.add(ibcTypeButton);

        tableScrollPane = new TableScrollPane();
        bodyPanel.add(tableScrollPane);

        shopTable = new JdbTable();
        shopTable.setName("shopTable");
        shopTable.setDataSet(shopDataSet);
        tableScrollPane
                .setPreferredSize(new java.awt.Dimension(shopTable
                        .getRowHeight() * 35, shopTable.getRowHeight() * 5));
        tableScrollPane.setViewportView(shopTable);

        secondPerspectivePanel = new javax.swing.JPanel();
        secondPerspectivePanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SUGGESTION"), null,
                secondPerspectivePanel, null);

        suggestionToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption(
                "SUGGESTION"));
        secondPerspectivePanel.add(suggestionToolBar, java.awt.BorderLayout.NORTH);

        actionButton2 = new javax.swing.JButton();
        // Suggestion toolbar: refresh, then select and select all.
        actionButton2.setAction(suggestionRefreshAction);
        actionButton2.setText("");
        suggestionToolBar.add(actionButton2);
        suggestionToolBar.addSeparator();

        suggestionCalcButton = new javax.swing.JButton();
        suggestionCalcButton.setAction(suggestionSelectAction);
        suggestionCalcButton.setText("");
        suggestionToolBar.add(suggestionCalcButton);

        suggestionClearButton = new javax.swing.JButton();
        suggestionClearButton.setAction(suggestionSelectAllAction);
        suggestionClearButton.setText("");
        suggestionToolBar.add(suggestionClearButton);
        suggestionToolBar.addSeparator();

        spreadCheckBox = new JCheckBox();
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        spreadCheckBox
                .addActionListener(new SuggestionSpreadedCheckActionListener());
        suggestionToolBar.add(spreadCheckBox);

        suggestionMainPanel = new JPanel();
        suggestionMainPanel.setLayout(new BorderLayout());
        secondPerspectivePanel.add(suggestionMainPanel);

        suggestionSplitPane = new javax.swing.JSplitPane();
        suggestionSplitPane.setOneTouchExpandable(true);
        suggestionMainPanel.add(suggestionSplitPane, BorderLayout.NORTH);

        optionPanel = new JPanel();
        optionPanel.setLayout(new BorderLayout());
        suggestionSplitPane.setLeftComponent(optionPanel);
        optionPanel.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("OPTION"),
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));

        modePanel = new JPanel();
        GridBagLayout modePanelLayout = new GridBagLayout();
        modePanel.setLayout(modePanelLayout);
        optionPanel.add(modePanel, BorderLayout.NORTH);
        ((GridBagLayout) modePanel.getLayout()).columnWidths = new int[] { 5,
                0, 0, 0, 5, 0, 0, 5, 0, 5 };

        modeLabel = new JLabel();
        modePanel.add(modeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                        0, 0, 0), 0, 0));
        modeLabel.setText(DataModel.getDefault().getLabel("MODE"));

        dynamicModeRadio = new JRadioButton();
        // Dynamic mode is the default.
        dynamicModeRadio.setSelected(true);
        dynamicModeRadio.addItemListener(new ModeItemListener());
        modePanel.add(dynamicModeRadio,
                new GridBagConstraints(2, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        dynamicModeRadio.setText(DataModel.getDefault().getCaption("DYNAMIC"));

        staticModeRadio = new JRadioButton();
        staticModeRadio.addItemListener(new ModeItemListener());
        modePanel.add(staticModeRadio,
                new GridBagConstraints(3, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        staticModeRadio.setText(DataModel.getDefault().getCaption("STATIC"));

        buttonGroup = new ButtonGroup();
        buttonGroup.add(dynamicModeRadio);
        buttonGroup.add(staticModeRadio);

        sellDaysLabel = new JLabel();
        modePanel.add(sellDaysLabel, new GridBagConstraints(5, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                        0, 0, 0), 0, 0));
        sellDaysLabel.setText(resourceBundle.getString("SELL_DAYS")
                + DataModel.getDefault().promptSymbol);

        sellDaysSpinner = new JSpinner();
        // Sell days, interval days and trend start at 1, the least validateDetails accepts;
        // reserved days keeps the spinner's default 0.
        sellDaysSpinner.setValue(1);
        modePanel.add(sellDaysSpinner, new GridBagConstraints(6, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        includeTodayCheck = new JCheckBox();
        modePanel.add(includeTodayCheck,
                new GridBagConstraints(8, 0, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        includeTodayCheck.setText(resourceBundle.getString("TODAY_INCLUDED"));

        modePanel2 = new JPanel();
        modePanel2.setLayout(new BorderLayout());
        modePanel.add(modePanel2, new GridBagConstraints(9, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        optionCardPanel = new JPanel();
        optionCardLayout = new CardLayout();
        optionCardPanel.setLayout(optionCardLayout);
        optionPanel.add(optionCardPanel);

        dynamicOptionPanel = new JPanel();
        GridBagLayout dynamicOptionPanelLayout = new GridBagLayout();
        dynamicOptionPanel.setLayout(dynamicOptionPanelLayout);
        // The card names must match those ModeItemListener shows.
        optionCardPanel.add(dynamicOptionPanel, "dynamicOptionPanel");
        ((GridBagLayout) dynamicOptionPanel.getLayout()).columnWidths = new int[] {
                5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 5 };

        intervalDaysLabel = new JLabel();
        intervalDaysLabel.setText(resourceBundle.getString("INTERVAL_DAYS")
                + DataModel.getDefault().promptSymbol);
        dynamicOptionPanel.add(intervalDaysLabel, new GridBagConstraints(1, 0,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        intervalDaysSpinner = new JSpinner();
        intervalDaysSpinner.setValue(1);
        dynamicOptionPanel.add(intervalDaysSpinner, new GridBagConstraints(2,
                0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        maxLabel = new JLabel();
        maxLabel.setText(resourceBundle.getString("RESERVED_DAYS")
                + DataModel.getDefault().promptSymbol);

        dynamicOptionPanel.add(maxLabel, new GridBagConstraints(4, 0, 1, 1, 0,
                0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        reservedDaysSpinner = new JSpinner();
        dynamicOptionPanel.add(reservedDaysSpinner, new GridBagConstraints(5,
                0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stepLabel = new JLabel();
        stepLabel.setText(resourceBundle.getString("TREND")
                + DataModel.getDefault().promptSymbol);
        dynamicOptionPanel.add(stepLabel, new GridBagConstraints(7, 0, 1, 1, 0,
                0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        trendSpinner = new JSpinner();
        trendSpinner.setValue(1);
        dynamicOptionPanel.add(trendSpinner, new GridBagConstraints(8, 0, 1, 1,
                0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        stockAddedBox = new JCheckBox();
        stockAddedBox.setSelected(true);
        stockAddedBox.setText(resourceBundle.getString("STOCK_ADDED"));
        dynamicOptionPanel.add(stockAddedBox, new GridBagConstraints(10, 0, 1,
                1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        dynamicFillerPanel = new JPanel();
        dynamicFillerPanel.setLayout(new BorderLayout());
        dynamicOptionPanel.add(dynamicFillerPanel, new GridBagConstraints(11,
                0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        staticOptionPanel = new JPanel();
        GridBagLayout staticOptionPanelLayout = new GridBagLayout();
        staticOptionPanel.setLayout(staticOptionPanelLayout);
        optionCardPanel.add(staticOptionPanel, "staticOptionPanel");
        ((GridBagLayout) staticOptionPanel.getLayout()).columnWidths = new int[] {
                0, 0, 7 };

        minStockRadio = new JRadioButton();
        minStockRadio.setText(DataModel.getDefault().getCaption(
                "WAREH_STK_LMT.MIN_STK"));
        // Minimum stock is the default static policy.
        minStockRadio.setSelected(true);
        staticOptionPanel.add(minStockRadio, new GridBagConstraints(0, 0, 1, 1,
                0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        bestStockRadio = new JRadioButton();
        bestStockRadio.setText(DataModel.getDefault().getCaption(
                "WAREH_STK_LMT.BEST_STK"));
        staticOptionPanel.add(bestStockRadio, new GridBagConstraints(1, 0, 1,
                1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        sizeModeGroup = new ButtonGroup();
        sizeModeGroup.add(minStockRadio);
        sizeModeGroup.add(bestStockRadio);

        bodyPanel2 = new JPanel();
        bodyPanel2.setLayout(new BorderLayout());
        staticOptionPanel.add(bodyPanel2, new GridBagConstraints(2, 0, 1, 1, 1,
                0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        filterPanel = new DataSetFilterPanel();
        filterPanel.setName("filterPanel");
        filterPanel.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        suggestionSplitPane.setRightComponent(filterPanel);
        searchPanel = new javax.swing.JPanel();
        searchPanel.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("LIST"),
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        searchPanel.setLayout(new java.awt.BorderLayout());
        suggestionMainPanel.add(searchPanel);
        suggestScrollPane = new TableScrollPane();
        searchPanel.add(suggestScrollPane);
        suggestScrollPane.setName("sourcePane");

        suggestionTable = new JdbTable();
        suggestionTable.setName("suggestionTable");
        suggestionTable.setDataSet(suggestionDataSet);
        suggestScrollPane.setPreferredSize(new java.awt.Dimension(
                suggestionTable.getRowHeight() * 45, suggestionTable
                        .getRowHeight() * 13));
        suggestScrollPane.setViewportView(suggestionTable);
        summaryPanel2 = new javax.swing.JPanel();
        summaryPanel2.setLayout(new BorderLayout());
        lineScrollPane = new TableScrollPane();
        summaryPanel2.add(lineScrollPane);
        adpDtlTable = new JdbTable();
        adpDtlTable.setName("adpDtlTable");
        lineScrollPane.setViewportView(adpDtlTable);
        adpDtlTable.setDataSet(resultDataSet);

        resultTabPanel = new javax.swing.JPanel();
        resultTabPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("RESULT"), null,
                resultTabPanel, null);

        resultToolBar = new javax.swing.JToolBar(DataModel.getDefault()
                .getCaption("RESULT"));
        resultTabPanel.add(resultToolBar, java.awt.BorderLayout.NORTH);

        resultRefreshButton = new javax.swing.JButton();
        // Result toolbar: resultRefreshButton deletes the current line and refreshAllButton clears
        // all lines.
        resultRefreshButton.setAction(resultDeleteAction);
        resultRefreshButton.setText("");
        resultToolBar.add(resultRefreshButton);

        refreshAllButton = new javax.swing.JButton();
        refreshAllButton.setAction(resultClearAction);
        refreshAllButton.setText("");
        resultToolBar.add(refreshAllButton);
        resultToolBar.addSeparator();

        autoRefilterCheck = new JCheckBox();
        autoRefilterCheck.setText(DataModel.getDefault()
                .getCaption("SHIELD"));
        autoRefilterCheck.addItemListener(new ResultShieldCheckItemListener());
        resultToolBar.add(autoRefilterCheck);

        caSendBox = new JCheckBox();
        caSendBox.setText(DataModel.getDefault().getCaption("CA"));
        caSendBox.addItemListener(new ResultCaCheckItemListener());
        resultToolBar.add(caSendBox);
        // Hidden until grouping by receiving unit in batch mode.
        caSendBox.setVisible(false);

        groupByRcvUnitCheckBox = new JCheckBox();
        groupByRcvUnitCheckBox
                .setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        groupByRcvUnitCheckBox
                .addActionListener(new ResultSpreadedCheckActionListener());
        resultToolBar.add(groupByRcvUnitCheckBox);
        resultToolBar.addSeparator();

        filterOnChangeCheck = new JCheckBox();
        filterOnChangeCheck.setText(java.text.MessageFormat.format(
                DataModel.getDefault().getCaption("GROUP_BY"),
                DataModel.getDefault().getCaption("RCV_UNIT")));
        filterOnChangeCheck
                .addActionListener(new ResultGroupByRcvCheckActionListener());
        resultToolBar.add(filterOnChangeCheck);

        resultSplitPane = new javax.swing.JSplitPane();
        resultSplitPane.setOneTouchExpandable(true);
        resultSplitPane.setOrientation(javax.swing.JSplitPane.HORIZONTAL_SPLIT);
        resultTabPanel.add(resultSplitPane, java.awt.BorderLayout.CENTER);
        // Divider hidden while the receiving unit list is hidden.
        resultSplitPane.setDividerSize(0);

        recordPanel = new javax.swing.JPanel();
        recordPanel.setLayout(new BorderLayout());
        recordPanel.setVisible(false);
        recordPanel
                .setBorder(new javax.swing.border.TitledBorder(null,
                        DataModel.getDefault().getCaption("RCV_UNIT"),
                        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                        javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
                        null));
        resultSplitPane.setLeftComponent(recordPanel);
        resultRcvScrollPane = new TableScrollPane();
        recordPanel.add(resultRcvScrollPane);
        resultRcvTable = new JdbTable();
        resultRcvTable.setName("resultRcvTable");
        resultRcvTable.setDataSet(historyDataSet);
        resultRcvScrollPane.setViewportView(resultRcvTable);
        resultRcvScrollPane.setPreferredSize(new java.awt.Dimension(
                resultRcvTable.getRowHeight() * 10, resultRcvTable
                        .getRowHeight() * 8));
        caInfoPanel = new CaInfoPanel();
        caInfoPanel.setVisible(false);
        recordPanel.add(caInfoPanel, BorderLayout.SOUTH);

        lineListPanel = new javax.swing.JPanel();
        lineListPanel
                .setBorder(new javax.swing.border.TitledBorder(null,
                        DataModel.getDefault().getCaption("LIST"),
                        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                        javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
                        null));
        lineListPanel.setLayout(new java.awt.BorderLayout());
        resultSplitPane.setRightComponent(lineListPanel);
        lineScrollPane2 = new TableScrollPane();
        lineListPanel.add(lineScrollPane2);

        resultTable = new JdbTable();
        resultTable.setName("resultTable");
        // Starts on the plain result set.
        resultTable.setDataSet(resultDataSet);
        lineScrollPane2.setViewportView(resultTable);
        lineScrollPane2.setPreferredSize(new java.awt.Dimension(resultTable
                .getRowHeight() * 25, resultTable.getRowHeight() * 15));

        filterPanel2 = new DataSetFilterPanel();
        filterPanel2.setName("resultShieldPanel");
        filterPanel2
                .setBorder(new javax.swing.border.TitledBorder(
                        null,
                        DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
                        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                        javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
                        null));
        filterPanel2.setVisible(false);
        lineListPanel.add(filterPanel2, java.awt.BorderLayout.SOUTH);

        lineTabPanel2 = new javax.swing.JPanel();
        lineTabPanel2.setLayout(new BorderLayout());
        resultTabPanel.add(lineTabPanel2, java.awt.BorderLayout.SOUTH);
        footerFillerPanel = new javax.swing.JPanel();
        lineTabPanel2.add(footerFillerPanel);
        rowCountPanel = new javax.swing.JPanel();
        lineTabPanel2.add(rowCountPanel, java.awt.BorderLayout.EAST);
        lineLabel = new javax.swing.JLabel();
        rowCountPanel.add(lineLabel);
        lineLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        resultCountLabel = new JdbLabel();
        rowCountPanel.add(resultCountLabel);
        // updateButtonStates keeps this count current.
        resultCountLabel.setText("0");
        bottomPanel2 = new javax.swing.JPanel();
        bottomPanel2.setLayout(new BorderLayout());
        this.getContentPane().add(bottomPanel2, java.awt.BorderLayout.SOUTH);
    }
    private VendeeNewAction vendeeNewAction = new VendeeNewAction();
    private VendeeBatchAction vendeeBatchAction = new VendeeBatchAction();

    /**
     * 按销售方式条件加载联营方式列表
     * @throws Exception
     */
    private void loadSlcTypes() throws Exception {
        // Loads the IbcType list into ibcTypeDataSet, the internal contract pick list.
        HashMap map = new HashMap();
        putEnabledFilter(map, ContractType.SLC_TYPE);

        VariantHolder aS = new VariantHolder();
        VariantHolder rS = new VariantHolder();
        rS.value = new TransientRecordSet();

        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(com.jalratro.crosslink.internalbusiness.config.intf.IbcType.class)
                .list(map, rS, aS)) {
            throw new RemoteException((String) aS.value);
        }

        RecordSet allRS = (RecordSet) rS.value;
        DataSetHelper.loadFromRecordSet(ibcTypeDataSet, allRS);
    }

    /**
     * 按联营方式条件加载销售方式列表
     * @throws Exception
     */
    private void loadIbcTypes() throws Exception {
        // Loads the SlcType list into auxDataSet, the sales contract pick list.
        HashMap map = new HashMap();
        putEnabledFilter(map, ContractType.IBC_TYPE);

        VariantHolder aS = new VariantHolder();
        VariantHolder rS = new VariantHolder();
        rS.value = new TransientRecordSet();

        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(com.jalratro.crosslink.sales.config.intf.SlcType.class)
                .list(map, rS, aS)) {
            throw new RemoteException((String) aS.value);
        }

        RecordSet allRS = (RecordSet) rS.value;
        DataSetHelper.loadFromRecordSet(auxDataSet, allRS);
    }

    /**
     * 加载已有的配货计划并按模式选中其中一项
     * @param mode
     * @param adpNum
     */
    @SuppressWarnings("Duplicates")
    private void selectAdmeasurePlan(byte mode, String adpNum){
        // Rebuilds the plan combo from the server list and selects by mode: 0 and 3 pick the first
        // plan when any exist, 1 the last, 2 the plan named adpNum; otherwise the blank entry
        // stays. Example: plans A, B, C give items "", A, B, C; mode 1 selects C, mode 3 selects
        // A.
        try {
            ConditionTree tree = new ConditionTree();
            tree.setRoot(new ConditionJointNode("AND"));
            // 配货方案
            ConditionLeafNode codeNode = new ConditionLeafNode("ADP_KIND", 22, "=");
            codeNode.setString("RS");
            tree.addChildLast(tree.getRoot(), codeNode);
            ConditionLeafNode codeNode2 = new ConditionLeafNode("BXI_ENABLED", 22, "=");
            codeNode2.setString("F");
            tree.addChildLast(tree.getRoot(), codeNode2);
            // 是否 配货方案在多用户间共享 .
            autoSave = BoolStr.getBoolean(SysParameterHelper.getValue("ADMEASURE_PLAN_SHARED_BETWEEN_USERS"));

            //控制只能操作自己的配货方案
            if(!autoSave){
                ConditionLeafNode codeNode3=new ConditionLeafNode("OPR_ID", 1, "=");
                // When plans are not shared, only plans whose OPR_ID is the session's USER_ID are
                // listed.
                codeNode3.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("USER_ID"));
                tree.addChildLast(tree.getRoot(), codeNode3);
            }

            HashMap map = new HashMap();
            map.put("filter",tree);

            VariantHolder aS = new VariantHolder();
            VariantHolder rS = new VariantHolder();
            rS.value = new TransientRecordSet();

            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                    newStub(AdmeasurePlan.class).list(map, rS, aS)) {
                throw new RemoteException((String) aS.value);
            }

            RecordSet allRS = (RecordSet) rS.value;
            int cnt = ((RecordSet) rS.value).recordCount();

            Vector vector = new Vector();
            // Index 0 is always the blank entry for a new plan.
            vector.add("");
            for(int i = 0;i < cnt; i++) {
                vector.add(allRS.getRecord(i).getField("ADP_NUM").toString());
            }

            DefaultComboBoxModel model = new DefaultComboBoxModel(vector);
            // Each selection call fires AdpNumLookupActionListener, so the selected plan is
            // loaded.
            modeComboBox.setModel(model);
            // 初始为 0
            modeComboBox.setSelectedIndex(0);

            if((mode == 0 && cnt > 0 ) || (mode ==3 && cnt > 0 )){
                modeComboBox.setSelectedIndex(1);
            }else if(mode == 1){
                // Index cnt is the last listed plan.
                modeComboBox.setSelectedIndex(cnt);
            }else if(mode == 2){
                // 匹配
                modeComboBox.setSelectedItem(adpNum);
            }
        }catch (Exception e) {
            // Errors are shown in a message and the combo keeps whatever state it reached.
            JOptionPane.showMessageDialog(this, (Object)ExceptionFormat.format(e), getTitle(), 0);
        }
    }

    private void validateSlcRow(ReadWriteRow tableDataSetRwRow, ReadRow readRow) throws Exception {
        // Throws ColumnRequiredException naming the field to fix when the warehouse is blank or no
        // sales contract type is selected.
        if(warehNumField.getText().trim().length() == 0) {
            throw new ColumnRequiredException(masterDataSet.getColumn("WAREH_NUM"), warehNumField);
        }

        if(codeComboBox.getSelectedIndex() < 0) {
            throw new ColumnRequiredException(masterDataSet.getColumn("SLC_TYPE_DESC"), codeComboBox);
        }
    }

    private void validateIbcRow(ReadWriteRow tableDataSetRwRow, ReadRow readRow) throws Exception {
        // Same check for the internal contract type picker.
        if(warehNumField.getText().trim().length() == 0) {
            throw new ColumnRequiredException(masterDataSet.getColumn("WAREH_NUM"), warehNumField);
        }

        if(ibcTypeBox.getSelectedIndex() < 0) {
            throw new ColumnRequiredException(masterDataSet.getColumn("IBC_TYPE_DESC"), ibcTypeBox);
        }
    }

    /**
     * 验证保存数据前各项数据是否非空 .
     * 
     */
    private boolean validateBeforeSave() {
        // Shows a message for the first missing value and returns false; the loops move the
        // current row of vendeeDataSet and shopDataSet.
        if (warehNumField.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, (Object)MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
                    getCaption("WAREH.WAREH_NUM")), getTitle(), 0);
            return false;
        }

        // 购货方是否为空
        for (int i = 0,cnt = vendeeDataSet.rowCount(); i < cnt; i++) {
            vendeeDataSet.goToRow(i);
            if (vendeeDataSet.getBigDecimal("VENDEE_ID").compareTo(BigDecimal.ZERO) == 0) {
                JOptionPane.showMessageDialog(this, (Object)MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
                        getCaption("VENDEE.VENDEE_NUM")), getTitle(), 0);
                return false;
            }
        }

        // 店铺是否为空
        for (int i = 0,cnt = shopDataSet.rowCount(); i < cnt; i++) {
            shopDataSet.goToRow(i);
            if (shopDataSet.getBigDecimal("SHOP_ID").compareTo(BigDecimal.ZERO) == 0) {
                JOptionPane.showMessageDialog(this, (Object)MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
                        getCaption("SHOP.SHOP_NUM")), getTitle(), 0);
                return false;
            }
        }
        return true;
    }

    /**
     * 验证供货方入库仓库栏位内容是否非空 .
     * 
     */
    private boolean validateVdeWarehouse() {
        try {
            // 如果供货方入库仓库必录，则验证其是否为空
            if (isRcvWarehReqd()) {
                BigDecimal vdeId=null;
                for (int i = 0,cnt = vendeeDataSet.rowCount(); i < cnt; i++) {
                    vendeeDataSet.goToRow(i);
                    // 供货方仓库是否为空
                    if (vendeeDataSet.isNull("VDE_WAREH_ID") || vendeeDataSet.getBigDecimal("VDE_WAREH_ID").compareTo(BigDecimal.ZERO)==0) {
                        JOptionPane.showMessageDialog(this, (Object) MessageFormat.format(DataModel.getDefault().
                                getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
                                getCaption("VDE_WAREH.VDE_WAREH_NUM")), getTitle(), 0);
                        return false;
                    }
                }
            }
        }catch (Exception e) {
            JOptionPane.showMessageDialog(this, (Object)ExceptionFormat.format(e), getTitle(), 0);
            return false;
        }
        return true;
    }

    /**
     * 验证明细数据是否非空 .
     */
    private boolean validateDetails() {
        // Rows are counted through the tables; at least one customer or shop is needed.
        if((vendeeTable.getRowCount() == 0) && (shopTable.getRowCount() == 0)) {
            JOptionPane.showMessageDialog(this,
                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"),
                            DataModel.getDefault().getCaption("RCV_UNIT")), getTitle(),
                    0);
            return false;
        }
        // 如果选择的是动态模式
        if(dynamicModeRadio.isSelected()) {
            // 销售天数(必须大于0)
            if(isBelowOne(sellDaysSpinner.getValue().toString())) {
                JOptionPane.showMessageDialog(this,
                        MessageFormat.format(DataModel.getDefault().
                                getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                                resourceBundle.getString("SELL_DAYS"),
                                "0"), getTitle(), 0);
                return false;
            }
            // 间隔天数(必须大于0)
            if(isBelowOne(intervalDaysSpinner.getValue().toString())) {
                JOptionPane.showMessageDialog(this,
                        MessageFormat.format(DataModel.getDefault().
                                getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                                resourceBundle.getString("INTERVAL_DAYS"),
                                "0"), getTitle(), 0);
                return false;
            }
            // 趋势(必须大于0)
            if(Float.parseFloat(trendSpinner.getValue().toString()) < 1) {
                JOptionPane.showMessageDialog(this,
                        MessageFormat.format(DataModel.getDefault().
                                getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                                resourceBundle.getString("TREND"),
                                "0"), getTitle(), 0);
                return false;
            }
            // 预留天数(必须不小于0)
            if(isNegative(reservedDaysSpinner.getValue().toString())) {
                JOptionPane.showMessageDialog(this,
                        MessageFormat.format(DataModel.getDefault().
                                getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                resourceBundle.getString("RESERVED_DAYS"),
                                "0"), getTitle(), 0);
                return false;
            }
        }
        return true;
    }

    /**
     * 判断供货方的入库仓库是否必录
     * @return true:必录 false:不用录入
     * @throws Exception
     */
    private boolean isRcvWarehReqd() throws Exception {
        // Asks SlcType.get for the selected type's record and reads RCV_WAREH_REQD; only "T" means
        // required, and with no type selected nothing is required.
        boolean enabled = false;
        if(codeComboBox.getSelectedIndex() >= 0) {
            String code = masterDataSet.getString("SLC_TYPE");
            VariantHolder aS = new VariantHolder();
            VariantHolder rS = new VariantHolder();
            rS.value = new TransientRecordSet();

            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                    newStub(com.jalratro.crosslink.sales.config.intf.SlcType.class).get(code, rS, aS)) {
                throw new Exception((String) aS.value);
            }

            if(((RecordSet) rS.value).getRecord(0).getField("RCV_WAREH_REQD").getString().equals("T")) {
                enabled = true;
            }
        }

        return enabled;
    }

    /**
     * 判断接受值是否大于原来的值 .
     * 
     * @param currentValue
     *            新设定的值
     * @param initialValue
     *            原值
     */
    private boolean checkRcmdQty(BigDecimal currentValue, BigDecimal initialValue) {
        // Shows a message and returns false when the current value exceeds the initial one; equal
        // values pass.
        if (currentValue.compareTo(initialValue) > 0) {
            JOptionPane.showMessageDialog(this, (Object)MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"), DataModel.getDefault().
                    getCaption("RCMD_QTY"), DataModel.getDefault().getCaption("WAREH_STK.QTY_ACBL")),
                    getTitle(), 0);
            return false;
        }
        return true;
    }

    /**
     * 判断接受的数值是否小于 1.
     * 
     * @param s
     *            接受的值
     */
    private boolean isBelowOne(String s) {
        // Parses as int, so "0" and "-3" give true and a non-numeric text throws.
        return Integer.parseInt(s) < 1;
    }

    /**
     * 判断接受的数值是否小于 0.
     * 
     * @param s
     *            接受的值
     */
    private boolean isNegative(String s) {
        // Parses as int; "0" gives false and "-1" true.
        return Integer.parseInt(s) < 0;
    }

    /**
     * 删除配货建议中推荐数量不大于可用数量的记录 .
     * 
     */
    private void removeZeroQtyRows() {
        // Walks backwards so deletions do not skip rows.
        for(int i = suggestionDataSet.rowCount() - 1; i >= 0; i--) {
            suggestionDataSet.goToRow(i);
            if(suggestionDataSet.getBigDecimal("RCMD_QTY").
                    compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0) {
                suggestionDataSet.setEnableDelete(true);
                suggestionDataSet.deleteRow();
                suggestionDataSet.setEnableDelete(false);
            }
        }
    }

    /**
     * 删除配货建议中符合 ( 收货单位 - 商品分类 - 颜色 - 版本 ) 且推荐数量不大于可用数量的数据 .
     */
    private void removeMatchingRecommendRows() {
        // The key values are read from the cross-tab's current row before any deletion moves it.
        BigDecimal rcv_unit_id = adpDtlTdDataSet.getBigDecimal("RCV_UNIT_ID");
        BigDecimal prod_cls_id = adpDtlTdDataSet.getBigDecimal("PROD_CLS_ID");
        BigDecimal color_id    = adpDtlTdDataSet.getBigDecimal("COLOR_ID");
        String edition         = adpDtlTdDataSet.getString("EDITION");

        for(int i = suggestionDataSet.rowCount() - 1; i >= 0; i--) {
            suggestionDataSet.goToRow(i);
            if(suggestionDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcv_unit_id) == 0 &&
                    suggestionDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prod_cls_id) == 0 &&
                    suggestionDataSet.getBigDecimal("COLOR_ID").compareTo(color_id) == 0 && 
                    suggestionDataSet.getString("EDITION").equals(edition) &&
                    suggestionDataSet.getBigDecimal("RCMD_QTY").
                    compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0) {
                suggestionDataSet.setEnableDelete(true);
                adpDtlTdDataSet.setEnableDelete(true);
                suggestionDataSet.deleteRow();
                suggestionDataSet.setEnableDelete(false);
                adpDtlTdDataSet.setEnableDelete(false);
            }
        }
    }

    /**
     * 删除符合 ( 收货单位 - 商品分类 - 颜色 - 版本 ) 或 ( 收货单位 - 商品 ) 的数据 .
     * 
     * @param authData
     *            参照记录
     */
    private void removeMatchingAdpDetails(DataSet authData) {
        // Called before a result line is deleted: in spread view every chosen line with the same
        // unit, class, color and edition goes; otherwise the one with the same unit and product.
        if(groupByRcvUnitCheckBox.isSelected()){
            BigDecimal rcv_unit_id = authData.getBigDecimal("RCV_UNIT_ID");
            BigDecimal prod_cls_id = authData.getBigDecimal("PROD_CLS_ID");
            BigDecimal color_id    = authData.getBigDecimal("COLOR_ID");
            String     edition     = authData.getString("EDITION");

            tempDataSet.setEnableDelete(true);
            adpDetailTd.setEnableDelete(true);

            for(int i = tempDataSet.rowCount() - 1; i >= 0; i--) {
                tempDataSet.goToRow(i);
                if(tempDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcv_unit_id) == 0 &&
                        tempDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prod_cls_id) == 0 &&
                        tempDataSet.getBigDecimal("COLOR_ID").compareTo(color_id) == 0 &&
                        tempDataSet.getString("EDITION").equals(edition)) {
                    tempDataSet.deleteRow();
                }
            }

            tempDataSet.setEnableDelete(false);
            adpDetailTd.setEnableDelete(false);
        }else{
            BigDecimal rcv_unit_id = authData.getBigDecimal("RCV_UNIT_ID");
            BigDecimal prod_id     = authData.getBigDecimal("PROD_ID");

            tempDataSet.setEnableDelete(true);
            adpDetailTd.setEnableDelete(true);

            for(int i = tempDataSet.rowCount() - 1; i >= 0; i--) {
                tempDataSet.goToRow(i);
                if(tempDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcv_unit_id) == 0 &&
                        tempDataSet.getBigDecimal("PROD_ID").compareTo(prod_id) == 0) {
                    tempDataSet.deleteRow();
                }
            }

            tempDataSet.setEnableDelete(false);
            adpDetailTd.setEnableDelete(false);
        }
    }

    /**
     * 删除分配表中商品不在结果表对应记录内的数据 .
     * 
     * @param authData
     *            参照记录
     */
    private void removeUnmatchedAllocs(DataSet authData) {
        if(groupByRcvUnitCheckBox.isSelected()){
            BigDecimal rcv_unit_id = authData.getBigDecimal("RCV_UNIT_ID");
            BigDecimal prod_cls_id = authData.getBigDecimal("PROD_CLS_ID");
            BigDecimal color_id    = authData.getBigDecimal("COLOR_ID");
            String     edition     = authData.getString("EDITION");

            int i;
            for(i=0;i<resultDataSet.rowCount();i++) {
                resultDataSet.goToRow(i);
                if (resultDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcv_unit_id) == 0 &&
                        resultDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prod_cls_id) == 0 &&
                        resultDataSet.getBigDecimal("COLOR_ID").compareTo(color_id) == 0 &&
                        resultDataSet.getString("EDITION").equals(edition)) {
                    // NOP .
                }else{
                    BigDecimal prod_id    = resultDataSet.getBigDecimal("PROD_ID");
                    for (int x = allocDataSet2.rowCount() - 1; x >= 0; x--) {
                        allocDataSet2.goToRow(x);
                        if (allocDataSet2.getBigDecimal("PROD_ID").compareTo(prod_id) == 0) {
                            allocDataSet2.deleteRow();
                        }
                    }
                }
            }
        }else{
            // Plain view, after the deletion: if no other result line has this product, its plan
            // lines are deleted. Product P sent to units A and B keeps its plan line when A is
            // deleted and loses it when B is deleted too.
            DataRow temp = new DataRow(resultDataSet, new String[] { "PROD_ID" });
            temp.setBigDecimal("PROD_ID", authData.getBigDecimal("PROD_ID"));

            int i;
            if(resultDataSet.locate(temp, Locate.FIRST)){
                // NOP .
            }else{
                BigDecimal prod_id    = authData.getBigDecimal("PROD_ID");
                for (i = allocDataSet2.rowCount() - 1; i >= 0; i--) {
                    allocDataSet2.goToRow(i);
                    if (allocDataSet2.getBigDecimal("PROD_ID").compareTo(prod_id) == 0) {
                        allocDataSet2.deleteRow();
                    }
                }
            }
        }
    }

    /**
     * Add to Adp detail alloc
     */
    private void addAdpDetailAlloc(DataSet authData) {
        // Copies a chosen line into resultDataSet unless a line for the same unit and product
        // exists.
        DataRow tt = createRow(DataSetType.ADP_DTL_ALLOC);

        tt.setBigDecimal("RCV_UNIT_ID",authData.getBigDecimal("RCV_UNIT_ID"));
        tt.setBigDecimal("PROD_ID",authData.getBigDecimal("PROD_ID"));

        copyToAdpDetailAlloc(authData, getColumnNames(resultDataSet), tt);
    }

    /**
     * 复制分配表的记录至结果表 .
     * 
     * @param authData
     * @param colNames
     * @param tt
     */
    private void copyToAdpDetailAlloc(DataSet authData, String[] colNames, DataRow tt) {
        // Posts any pending edit first so locate sees stored rows.
        resultDataSet.post();

        // Inserts are open only for this copy.
        resultDataSet.setEnableInsert(true);
        groupedDataSet.setEnableInsert(true);

        if (!resultDataSet.locate(tt, Locate.FIRST)) {
            // 快速插入
            resultDataSet.insertRow(false);
            // QTY comes from the chosen line's RCMD_QTY, UNIT_ID is the owner and ADP_NUM starts
            // empty; SPEC_NUM is skipped in spread view; other columns are copied when both sets
            // have them.
            for (int a=0,i = 0,len = colNames.length; a < len; a++) {
                // condition check .
                if(groupByRcvUnitCheckBox.isSelected() && colNames[a].equals("SPEC_NUM")) {
                    // NOP .
                }else{
                    if(colNames[a].equals("UNIT_ID")) {
                        resultDataSet.setBigDecimal("UNIT_ID", ownerId);
                    }else if (colNames[a].equals("QTY")) {
                        resultDataSet.setBigDecimal(colNames[a],authData.getBigDecimal("RCMD_QTY"));
                    }else if (colNames[a].equals("ADP_NUM")) {
                        resultDataSet.setString("ADP_NUM","");
                    }else if (authData.hasColumn(colNames[a]) != null) {
                        int colType = resultDataSet.getColumn(colNames[a]).getDataType();
                        if (colType == com.borland.dx.dataset.Variant.BIGDECIMAL) {
                            resultDataSet.setBigDecimal(colNames[a], authData.getBigDecimal(colNames[a]));
                        } else if (colType == com.borland.dx.dataset.Variant.STRING) {
                            resultDataSet.setString(colNames[a], authData.getString(colNames[a]));
                        }
                    }
                }
            }
            resultDataSet.post();
        }

        resultDataSet.setEnableInsert(false);
        groupedDataSet.setEnableInsert(false);
    }

    /**
     * 复制推荐配货数量至编号分配表 .
     * 
     * @param colNames
     * @param tt
     */
    private void copyToAllocation(String[] colNames, DataRow tt) {
        // Adds a plan line for the key's product unless one exists, copying from the current
        // suggestion row; PLAN_QTY starts at zero, REMARKS and ADP_NUM empty, UNIT_ID is the
        // owner.
        allocDataSet2.post();

        if (!allocDataSet2.locate(tt, Locate.FIRST)) {
            // 快速插入
            allocDataSet2.insertRow(false);
            for (int a=0,i = 0,len = colNames.length; a < len; a++) {
                // getDataType is read for every column, including those set by name.
                int at = allocDataSet2.getColumn(colNames[a]).getDataType();
                if (colNames[a].equals("UNIT_ID")) {
                    allocDataSet2.setBigDecimal(colNames[a], ownerId);
                } else if (colNames[a].equals("ADP_NUM")) {
                    allocDataSet2.setString(colNames[a], "");
                } else if (colNames[a].equals("PLAN_QTY")) {
                    allocDataSet2.setBigDecimal(colNames[a], BigDecimal.ZERO);
                } else if (colNames[a].equals("REMARKS")) {
                    allocDataSet2.setString(colNames[a], "");
                } else if (suggestionDataSet.hasColumn(colNames[a]) != null) {
                    if (at == com.borland.dx.dataset.Variant.BIGDECIMAL) {
                        allocDataSet2.setBigDecimal(colNames[a], suggestionDataSet.getBigDecimal(colNames[a]));
                    } else if (at == com.borland.dx.dataset.Variant.STRING) {
                        allocDataSet2.setString(colNames[a], suggestionDataSet.getString(colNames[a]));
                    }
                }
            }
        }

        allocDataSet2.post();
    }
    private VendeeDeleteAction vendeeDeleteAction = new VendeeDeleteAction();
    private VendeeClearAction vendeeClearAction = new VendeeClearAction();
    private ShopNewAction shopNewAction = new ShopNewAction();
    private ShopBatchAction shopBatchAction = new ShopBatchAction();
    private ShopDeleteAction shopDeleteAction = new ShopDeleteAction();
    private ShopClearAction shopClearAction = new ShopClearAction();
    private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
    private ResultClearAction resultClearAction = new ResultClearAction();
    private SuggestionSelectAction suggestionSelectAction = new SuggestionSelectAction();
    private SuggestionSelectAllAction suggestionSelectAllAction = new SuggestionSelectAllAction();

    private JPanel dynamicFillerPanel;

    private JPanel modePanel2;

    private JPanel bodyPanel2;

    private JPanel lineListPanel;

    private JPanel searchPanel;

    private JToolBar mainToolBar;

    private JButton closeButton;

    private JButton newButton;

    private JButton cancelButton2;

    private JButton allocateButton;

    private JButton cancelButton;

    private JButton allocDataSet;

    private JButton closeButton2;

    /**
     * Applies the reference data on the event thread after the first open: plan list, contract
     * type lists, document types, pick lists, indexes, table headers, cross-tab layout and
     * remembered settings.
     */
    private void loadData(Object response) throws Exception {
        // Selecting the first plan here already loads it through the combo listener.
        selectAdmeasurePlan((byte) 0, "");

        this.loadIbcTypes();
        
        this.loadSlcTypes();

        final Object[] data = (Object[]) response;
        
        // Slot 2 holds the sales contract types that the SLC_TYPE_DESC pick list reads.
        DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet) data[2]);

        Vector<CodeValue> docTypes = new Vector<>();
        docTypes.add(new CodeValue("SLC_TYPE", DataModel.getDefault().getCaption("SLC")));
        docTypes.add(new CodeValue("IBC_TYPE", DataModel.getDefault().getCaption("IBC")));
        // The model order makes index 0 SLC_TYPE and 1 IBC_TYPE, the indexes used elsewhere.
        this.docTypeComboBox.setModel(new DefaultComboBoxModel<>(docTypes));
        
        DataSetHelper.loadFromRecordSet(caDataSet, (RecordSet) data[3]);
        
        DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) data[4]);
        
        DataSetHelper.loadFromRecordSet(batchDataSet, (RecordSet) data[5]);
        
        DataSetHelper.loadFromRecordSet(ibcTypeDataSet, (RecordSet) data[6]);

        // 索引
        vendeeDataSet.addIndex(new SortDescriptor("UIDX$", new String[] { "VENDEE_ID" },
                new boolean[1], Locale.getDefault().toString(), 3), null);
        // Sort indexes on the unit ids of customers and shops.
        shopDataSet.addIndex(new SortDescriptor("UIDX$", new String[] { "SHOP_ID" },
                new boolean[1], Locale.getDefault().toString(), 3), null);

        // 初始化显示表格
        this.suggestionTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        // Both tables group their spec header columns by SPEC_GRP_ID using SpecHelper's layout.
        this.suggestionTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        this.suggestionTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.suggestionTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        this.resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.resultTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        this.resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        this.setupDataSetColumns(data);

        String docType = "SLC", bizType = "";

        this.docTypeComboBox.setSelectedIndex(0);

        this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(this.cardPanel), true);

        // 恢复记忆的设置
        if (this.settingsText != null) {
            // Settings read as KEY=VALUE pairs split on ";", e.g.
            // "SGS_MODE=STC;HIST_DAYS=14;SPREADED=T" clicks the static radio, sets 14 sales days
            // and turns on both spread views.
            String[] settings = this.settingsText.trim().length() > 0
                ? this.settingsText.split(";") : new String[] {};
            for (String setting : settings) {
                String[] kvp = setting.split("=", -1);
                // split with -1 keeps an empty value, which is skipped; an entry without "=" has
                // no kvp[1] and throws, and the open hook then closes the frame.
                if (kvp[1].trim().length() == 0) {
                    continue;
                }
                if (kvp[0].equals("SGS_MODE")) {
                    if (kvp[1].equals("DYN") && !this.dynamicModeRadio.isSelected()) {
                        // doClick runs the radio's listeners as for a user click.
                        this.dynamicModeRadio.doClick();
                    } else if (kvp[1].equals("STC") && !this.staticModeRadio.isSelected()) {
                        this.staticModeRadio.doClick();
                    }
                } else if (kvp[0].equals("DOC_TYPE")) {
                    docType = kvp[1];
                } else if (kvp[0].equals("BIZ_TYPE")) {
                    bizType = kvp[1];
                } else if (kvp[0].equals("SGL_RCVR")) {
                    this.caCheckBox.setSelected(BoolStr.getBoolean(kvp[1]));
                } else if (kvp[0].equals("HIST_DAYS")) {
                    this.sellDaysSpinner.setValue(Integer.parseInt(kvp[1]));
                } else if (kvp[0].equals("INTV_DAYS")) {
                    this.intervalDaysSpinner.setValue(Integer.parseInt(kvp[1]));
                } else if (kvp[0].equals("RSVD_DAYS")) {
                    this.reservedDaysSpinner.setValue(Integer.parseInt(kvp[1]));
                } else if (kvp[0].equals("TODAY_INCL")) {
                    this.includeTodayCheck.setSelected(BoolStr.getBoolean(kvp[1]));
                } else if (kvp[0].equals("TREND")) {
                    this.trendSpinner.setValue(new Float(kvp[1]));
                } else if (kvp[0].equals("STK_ADDED")) {
                    this.stockAddedBox.setSelected(BoolStr.getBoolean(kvp[1]));
                } else if (kvp[0].equals("STK_PLCY")) {
                    if (kvp[1].equals("MIN") && !this.minStockRadio.isSelected()) {
                        this.minStockRadio.doClick();
                    } else if (kvp[1].equals("BEST") && !this.bestStockRadio.isSelected()) {
                        this.bestStockRadio.doClick();
                    }
                } else if (kvp[0].equals("SPREADED")) {
                    if (!this.groupByRcvUnitCheckBox.isSelected()
                        && BoolStr.getBoolean(kvp[1])) {
                        // SPREADED turns on both the result and the suggestion spread view.
                        this.groupByRcvUnitCheckBox.doClick();
                    }
                    if (!this.spreadCheckBox.isSelected()
                        && BoolStr.getBoolean(kvp[1])) {
                        this.spreadCheckBox.doClick();
                    }
                }
            }
        }
        // The remembered document and business types apply only when no saved plan is selected; a
        // saved plan keeps its own.
        if (this.modeComboBox.getSelectedIndex() == 0) {
            this.docTypeComboBox.setSelectedIndex(docType.equals("IBC") ? 1 : 0);
            if (bizType.length() > 0) {
                this.masterDataSet.setString(docType.equals("IBC")
                    ? "IBC_TYPE" : "SLC_TYPE", bizType);
            }
            this.modified = false;
        }
        
        this.caInfoPanel.setReversed(caReversedView);
    }

    /**
     * Runs on the worker thread; each validate call with Global.UNKNOWN_ID returns one permission
     * Boolean.
     */
    private void loadPermissions() throws Exception {
        VariantHolder holder = new VariantHolder();

        this.busy = SysUserPaHelper.validate(null, "RESTOCK_ADMEASURE",
            Global.UNKNOWN_ID, holder);

        // 内部订单
        this.editing = SysUserPaHelper.validate(null, "INTERNAL_ORDER_CHECK",
            Global.UNKNOWN_ID, holder);

        // 销售订单
        this.loaded = SysUserPaHelper.validate(null, "SALES_ORDER_CHECK",
            Global.UNKNOWN_ID, holder);
    }

    /**
     * The close prompt depends only on the modified flag.
     */
    private boolean isLocked() {
        return this.modified;
    }

    /**
     * Sends the current receiving unit's account to caInfoPanel: the VDE_FSCL_UNIT_ID unit when
     * set, else RCV_UNIT_ID, with the owner and caType; CA_ID is sent as null.
     */
    private void sendCaEvent() {
        if (this.caSendBox.isSelected()) {
            
            BigDecimal caOwnerId;
            
            if (this.historyDataSet.isNull("VDE_FSCL_UNIT_ID")) {
                
                caOwnerId = null;
            } else {
                
                caOwnerId = this.historyDataSet.getBigDecimal("VDE_FSCL_UNIT_ID");
            }
            
            HashMap<String, Object> props = new HashMap<>();
            
            props.put("UNIT_ID", this.ownerId);
                        
            props.put("CA_ID", null);
            
            props.put("CA_UNIT_ID", (caOwnerId == null)
                    ? this.historyDataSet.getBigDecimal("RCV_UNIT_ID") : caOwnerId);
            
            props.put("CA_TYPE", this.caType);
            
            this.caInfoPanel.sendEvent(props);
        }
    }
    
    /**
     * Recomputes every action's enabled state and the field locks from the current flags and row
     * counts; callers run it after each change.
     */
    private void updateButtonStates() {

        // Calls from other threads are ignored.
        if (!SwingUtilities.isEventDispatchThread()) {
            return;
        }

        // 刷新按钮状态
        this.newAction.setEnabled(!this.newAction.isEnabled());
        this.newAction.setEnabled(!this.modified);
        this.saveAction.setEnabled(!this.saveAction.isEnabled());
        this.saveAction.setEnabled(this.modified);
        this.cancelAction.setEnabled(!this.cancelAction.isEnabled());
        this.cancelAction.setEnabled(this.modified);
        // Auto check needs INTERNAL_ORDER_CHECK for internal contracts and SALES_ORDER_CHECK for
        // sales contracts.
        boolean checked = (!this.batchMode && this.editing) || (this.batchMode && this.loaded);
        if (!checked && this.detailCheckBox.isSelected()) {
            this.detailCheckBox.setSelected(false);
        }
        this.detailCheckBox.setEnabled(checked);

        // Warehouse and contract fields are editable only on a new plan.
        boolean enabled = this.modeComboBox.getSelectedIndex() <= 0;
        this.warehNumField.setEditable(enabled);
        this.actionButton.setEnabled(enabled);
        this.codeComboBox.setEnabled(enabled);
        this.ibcTypeBox.setEnabled(enabled);
        this.docTypeComboBox.setEnabled(enabled);
        // Single receiver cannot hold with several customers or shops: the box is enabled so the
        // untick applies, unticked, then disabled.
        if (this.vendeeDataSet.rowCount() > 1 || this.shopDataSet.rowCount() > 1) {
            if (this.caCheckBox.isSelected()) {
                if (!this.caCheckBox.isEnabled()) {
                    this.caCheckBox.setEnabled(true);
                }
                this.caCheckBox.setSelected(false);
            }
            this.caCheckBox.setEnabled(false);
        } else if (!this.caCheckBox.isEnabled()) {
            this.caCheckBox.setEnabled(true);
        }
       
        // Plan refresh and delete need a saved plan; refresh is also off while changes are
        // unsaved.
        if (this.modeComboBox.getSelectedIndex() == 0) {
            this.refreshAction.setEnabled(false);
            this.removeAction.setEnabled(false);
        } else {
            this.refreshAction.setEnabled(!this.refreshAction.isEnabled());
            this.refreshAction.setEnabled(!this.modified);
            this.removeAction.setEnabled(true);
        }
        this.generateAction.setEnabled(false);
        if (this.modeComboBox.getSelectedIndex() > 0) {
            this.generateAction.setEnabled(true);
        }
        
        if (this.resultDataSet.rowCount() > 0) {
            this.resultDeleteAction.setEnabled(true);
            this.resultClearAction.setEnabled(true);
        } else {
            this.resultDeleteAction.setEnabled(false);
            this.resultClearAction.setEnabled(false);
        }

        // 选取建议
        if (this.suggestionDataSet.rowCount() > 0) {
            this.suggestionSelectAction.setEnabled(true);
            this.suggestionSelectAllAction.setEnabled(true);
        } else {
            this.suggestionSelectAction.setEnabled(false);
            this.suggestionSelectAllAction.setEnabled(false);
        }
        
        // 结果条目数
        if (this.resultTable.getDataSet().isOpen()) {
            // Counts the rows of whichever set the result table shows, so the cross-tab count can
            // differ from the plain one.
            this.resultCountLabel.setText(Integer.toString(this.resultTable.getDataSet().getRowCount()));
        } else {
            this.resultCountLabel.setText("0");
        }
       
        // 删除或清空店铺
        if (this.shopDataSet.rowCount() > 0) {
            this.shopDeleteAction.setEnabled(true);
            this.shopClearAction.setEnabled(true);
        } else {
            this.shopDeleteAction.setEnabled(false);
            this.shopClearAction.setEnabled(false);
        }
   
        // 增加或批量店铺
        this.shopNewAction.setEnabled(!this.caCheckBox.isSelected() || this.shopDataSet.rowCount() == 0);
        // With single receiver ticked only one shop, and likewise one customer, may be added.
        this.shopBatchAction.setEnabled(this.shopNewAction.isEnabled());
        
        // 增加或批量客户
        this.vendeeNewAction.setEnabled(!this.caCheckBox.isSelected() || this.vendeeDataSet.rowCount() == 0);
        this.vendeeBatchAction.setEnabled(this.vendeeNewAction.isEnabled());
        
        // 删除或清空客户
        if (this.vendeeDataSet.rowCount() > 0) {
            this.vendeeDeleteAction.setEnabled(true);
            this.vendeeClearAction.setEnabled(true);
        } else {
            this.vendeeDeleteAction.setEnabled(false);
            this.vendeeClearAction.setEnabled(false);
        }
              
        // 编辑已有单据时不可切换
        this.modeComboBox.setEnabled(true);
        // Plan selection is locked while a saved plan has unsaved changes.
        if (this.modified && this.modeComboBox.getSelectedIndex() > 0) {
            this.modeComboBox.setEnabled(false);
        }
    }

    /**
     * Keeps historyDataSet in step with resultDataSet while grouping by receiving unit. clear true
     * only deletes the current unit when no result lines remain; noSelection true rebuilds from
     * every result line, otherwise only the current line's unit is added or updated.
     */
    private void syncReceiveUnits(boolean noSelection, boolean clear) {
        
        if (!this.filterOnChangeCheck.isSelected()) {
            return;
        }

        StorageDataSet lookUpDataSet = this.resultDataSet;

        try {
            // Delete is allowed only inside this block.
            this.historyDataSet.setEnableDelete(true);

            if (clear) {
                if (lookUpDataSet.rowCount() == 0) {
                    this.historyDataSet.deleteRow();
                }
                return;
            }
            
            if (noSelection) {
                this.historyDataSet.deleteAllRows();
            }
        } finally {
            this.historyDataSet.setEnableDelete(false);
        }

        try {
            // ignoreEvents keeps the navigation listener from refiltering for every inserted row.
            this.ignoreEvents = true;
            this.historyDataSet.setEnableInsert(true);
            // Units are matched by RCV_UNIT_NUM.
            DataRow keys = new DataRow(this.historyDataSet, "RCV_UNIT_NUM");

            int length = 1;
            if (noSelection) {
                length = lookUpDataSet.rowCount();
            }

            // 已有的收货单位只更新数量，否则新增
            for (int i = 0; i < length; i++) {
                if (noSelection) {
                    lookUpDataSet.goToRow(i);
                }
                keys.setString("RCV_UNIT_NUM", lookUpDataSet.getString("RCV_UNIT_NUM"));
                if (this.historyDataSet.rowCount() == 0 || !this.historyDataSet.locate(keys, Locate.FIRST)) {
                    this.historyDataSet.insertRow(false);
                    // copyTo copies the result line's values into the new unit row.
                    lookUpDataSet.copyTo(this.historyDataSet);
                    // In batch mode CR_BAL is the account balance of the fiscal unit if set, else
                    // the receiving unit; each new unit costs one remote call.
                    if (this.batchMode) {
                        this.historyDataSet.setBigDecimal("CR_BAL", this.getAccountBalance(
                            (lookUpDataSet.isNull("VDE_FSCL_UNIT_ID"))
                                ? lookUpDataSet.getBigDecimal("RCV_UNIT_ID")
                                : lookUpDataSet.getBigDecimal("VDE_FSCL_UNIT_ID")));
                    }
                    this.historyDataSet.post();
                } else {
                    // An existing unit only gets RCV_QTY_SUM updated.
                    this.historyDataSet.setBigDecimal("RCV_QTY_SUM", lookUpDataSet.getBigDecimal("RCV_QTY_SUM"));
                }
            }
        } finally {
            this.historyDataSet.setEnableInsert(false);
            this.ignoreEvents = false;
            // The list ends on its first row.
            this.historyDataSet.goToRow(0);
        }
        lookUpDataSet.refilter();
    }

    private void checkWarehouseNum(ReadWriteRow data, ReadRow constraints) throws Exception {
        // Throws ColumnRequiredException pointing at the warehouse field when its text is blank,
        // which stops the header row from being added or updated.
        if (this.warehNumField.getText().trim().length() == 0) {
            throw new ColumnRequiredException(this.masterDataSet.getColumn("WAREH_NUM"), this.warehNumField);
        }
    }
}
