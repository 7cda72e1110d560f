/*
 * Runs a billing screen for one department-store shop. Refresh fetches retail lines, settlement
 * lines and the statements still open for invoicing from a DepartmentStoreBill service, and
 * Generate sends the chosen statements and deduction lines back to it to issue an invoice. Moving
 * statements into the selected list, or editing their INV_VAL, keeps each source row's USED_QTA
 * within its INV_QTA. A shop lookup sets taxRate and cmsUnitId, which every later TAX figure and
 * the issue call read. All server calls share one VisibleWireWorker. The first open loads
 * permissions and pick-list data, and refreshButtonStates follows every data change.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.counter.intf.DepartmentStoreBill;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.sales.document.intf.SalesAgreement;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The constructor only builds the screen. Nothing is fetched from the server until the frame is
 * first opened, and every later server round trip starts from an action or listener defined in
 * this class, always on the shared worker field.
 */
public class DepartmentStoreBillFrame extends FunctionFrame {
    private javax.swing.JPanel summaryPaddingPanel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel headerPanel;
    private javax.swing.JToolBar toolBar;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton refreshButton;
    private javax.swing.JButton generateButton;
    private javax.swing.JCheckBox displayCheckBox;
    private javax.swing.JPanel optionPanel;
    private com.borland.dbswing.JdbTextField shopNumField;
    private javax.swing.JLabel shopNumLabel;
    private javax.swing.JPanel shopNumPanel;
    private com.borland.dbswing.JdbButton shopFindButton;
    private javax.swing.JLabel fromDateLabel;
    private com.jalratro.swing.JDatePicker fromDatePicker;
    private javax.swing.JLabel toDateLabel;
    private com.jalratro.swing.JDatePicker toDatePicker;
    private javax.swing.JPanel optionFillerPanel;

    private javax.swing.JPanel shopInfoPanel;
    private javax.swing.JLabel infoShopNumLabel;
    private com.borland.dbswing.JdbTextField infoShopNumField;
    private javax.swing.JLabel shopNameLabel;
    private com.borland.dbswing.JdbTextField shopNameField;
    private javax.swing.JLabel dpsIdLabel;
    private com.borland.dbswing.JdbTextField dpsIdField;
    private javax.swing.JLabel dpsNameLabel;
    private com.borland.dbswing.JdbTextField dpsNameField;

    private javax.swing.JTabbedPane tabbedPane;
    private javax.swing.JPanel retailPanel;
    private com.borland.dbswing.TableScrollPane retailScrollPane;
    private com.borland.dbswing.JdbTable retailTable;
    private javax.swing.JPanel retailFooterPanel;
    private javax.swing.JLabel retailTotalQtyLabel;
    private com.borland.dbswing.JdbLabel retailTotalQtyValue;
    private javax.swing.JLabel retailTotalValLabel;
    private com.borland.dbswing.JdbLabel retailTotalValValue;
    private javax.swing.JLabel retailRowCountLabel;
    private javax.swing.JLabel retailRowCountValue;
    private javax.swing.JPanel retailTotalsPanel;
    private javax.swing.JPanel retailCountPanel;

    private javax.swing.JPanel settlePanel;
    private com.borland.dbswing.TableScrollPane settleScrollPane;
    private com.borland.dbswing.JdbTable settleTable;
    private javax.swing.JPanel settleFooterPanel;
    private javax.swing.JLabel settleTotalQtyLabel;
    private com.borland.dbswing.JdbLabel settleTotalQtyValue;
    private javax.swing.JLabel settleTotalValLabel;
    private com.borland.dbswing.JdbLabel settleTotalValValue;
    private javax.swing.JPanel settleTotalsPanel;
    private javax.swing.JLabel settleRowCountLabel;
    private javax.swing.JLabel settleRowCountValue;
    private javax.swing.JPanel settleCountPanel;

    private javax.swing.JPanel invoicePanel;
    private javax.swing.JPanel selectedPanel;
    private com.borland.dbswing.TableScrollPane selectedScrollPane;
    private com.borland.dbswing.JdbTable selectedTable;
    private javax.swing.JPanel selectedTotalsPanel;
    private javax.swing.JPanel selectedCountPanel;
    private javax.swing.JPanel selectedBottomPanel;
    private javax.swing.JLabel selectedTotalValLabel;
    private com.borland.dbswing.JdbLabel selectedTotalValValue;
    private javax.swing.JLabel selectedRowCountLabel;
    private javax.swing.JLabel selectedRowCountValue;
    private javax.swing.JPanel transferButtonPanel;
    private javax.swing.JButton selectOneButton;
    private javax.swing.JButton selectAllButton;
    private javax.swing.JButton deleteOneButton;
    private javax.swing.JButton deleteAllButton;
    private javax.swing.JPanel unselectedPanel;
    private com.borland.dbswing.TableScrollPane unselectedScrollPane;
    private com.borland.dbswing.JdbTable unselectedTable;
    private javax.swing.JPanel unselectedFooterPanel;
    private javax.swing.JLabel unselectedTotalQtyLabel;
    private com.borland.dbswing.JdbLabel unselectedTotalQtyValue;
    private javax.swing.JLabel unselectedUsedValLabel;
    private com.borland.dbswing.JdbLabel unselectedUsedValValue;
    private javax.swing.JLabel unselectedRowCountLabel;
    private javax.swing.JLabel unselectedRowCountValue;
    private javax.swing.JPanel unselectedTotalsPanel;
    private javax.swing.JPanel unselectedCountPanel;
    private javax.swing.JPanel deductWrapperPanel;
    private javax.swing.JPanel deductPanel;
    private javax.swing.JToolBar deductToolBar;
    private javax.swing.JButton newLineButton;
    private javax.swing.JButton deleteLineButton;
    private javax.swing.JButton clearLinesButton;
    private com.borland.dbswing.TableScrollPane deductScrollPane;
    private com.borland.dbswing.JdbTable deductTable;
    private javax.swing.JPanel deductFooterPanel;
    private javax.swing.JPanel deductTotalPanel;
    private javax.swing.JLabel deductTotalLabel;
    private com.borland.dbswing.JdbLabel deductTotalValue;
    private javax.swing.JPanel deductCountPanel;
    private javax.swing.JLabel deductRowCountLabel;
    private javax.swing.JLabel deductRowCountValue;
    private javax.swing.JPanel summaryPanel;
    private javax.swing.JLabel invTotalValLabel;
    private com.borland.dbswing.JdbTextField invTotalValField;
    private javax.swing.JLabel invDdtTotalLabel;
    private com.borland.dbswing.JdbTextField summaryDdtTotalField;
    private javax.swing.JLabel invBillTotalLabel;
    private com.borland.dbswing.JdbTextField invBillTotalField;
    private javax.swing.JPanel bottomPanel;
    
    /**
     * Read-only grid of retail detail lines. It is refilled from the first set of each Refresh and
     * is never sent back to the server.
     */
    private com.borland.dx.dataset.StorageDataSet retailDataSet;
    /**
     * Read-only grid of settlement detail lines, refilled from the second set of each Refresh.
     */
    private com.borland.dx.dataset.StorageDataSet settleDataSet;
    /**
     * Statements chosen for the next invoice. Only INV_VAL can be edited, and its listener derives
     * SELL_VAL, DISC_RATE and TAX from it. The whole set is sent by Generate and emptied by every
     * Refresh and every successful issue.
     */
    private com.borland.dx.dataset.StorageDataSet selectedDataSet;
    /**
     * Statements still available for invoicing, refilled from the third set of each Refresh. Their
     * USED_QTA is changed locally as rows move into or out of the selected list, and that local
     * figure is what the quota checks compare against.
     */
    private com.borland.dx.dataset.StorageDataSet unselectedDataSet;
    /**
     * Deduction lines entered by hand. They are sent with the selected statements when an invoice
     * is generated, and their sum is subtracted from the invoice total to give the bill total.
     */
    private com.borland.dx.dataset.StorageDataSet deductDataSet;
    /**
     * This set and the four below are code and description lookups that feed the pick lists. All
     * five are filled once, on the first open, and are not reloaded by Refresh.
     */
    private com.borland.dx.dataset.StorageDataSet editionDataSet;
    private com.borland.dx.dataset.StorageDataSet colorDataSet;
    private com.borland.dx.dataset.StorageDataSet specDataSet;
    private com.borland.dx.dataset.StorageDataSet ddtTypeDataSet;
    private com.borland.dx.dataset.StorageDataSet ddtMethodDataSet;
    /**
     * One-row editor behind the shop option fields. Its SHOP_NUM column carries the listeners that
     * look up the shop and fill the other four columns, and Refresh and Generate read SHOP_ID from
     * it.
     */
    private com.borland.dx.dataset.StorageDataSet shopDataSet;
    /**
     * True until the first open has loaded permissions and lookups, so later open events skip the
     * load.
     */
    private boolean initPending = true;
    
    /**
     * Set by loadPermissions. When it is false, the first-open hook raises a closing event on the
     * frame.
     */
    private boolean canBill = false;
	/**
	 * Set by loadPermissions. refreshButtonStates enables Generate only when this is true and at
	 * least one statement is selected.
	 */
	private boolean canAddInvoice = false;
    /**
     * Single worker shared by the open load, Refresh and Generate. Each installs its own job and
     * hook before calling start, and each hook sets the hook back to null, so a run never triggers
     * a hook left over from an earlier one.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();
    /**
     * Record from the most recent successful shop lookup, read right after it is fetched to fill
     * the shop columns and the tax settings.
     */
    private Record shopRecord = null;
	/**
	 * Rate used in every TAX calculation, both for invoice lines and for deductions. It is zero
	 * until a CMS shop is chosen and is reset on each successful shop lookup.
	 */
	private BigDecimal taxRate = BigDecimal.ZERO;
	/**
	 * Sent as CMS_UNIT_ID with the issue call. It is null unless the chosen shop is CMS and its
	 * record carries a unit.
	 */
	private BigDecimal cmsUnitId = null;
    
    /**
     * Actions are held as fields so that refreshButtonStates can switch their enabled state, which
     * also enables or disables the buttons bound to them.
     */
    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private GenerateAction generateAction = new GenerateAction();
    private SelectOneAction selectOneAction = new SelectOneAction();
    private SelectAllAction selectAllAction = new SelectAllAction();
    private DelOneAction delOneAction = new DelOneAction();
    private DelAllAction delAllAction = new DelAllAction();

	/**
	 * Deduction tool bar actions. Delete and clear are switched by refreshButtonStates, and the
	 * new-line action is left enabled.
	 */
	private InvoiceDeductNewAction newDeductAction = new InvoiceDeductNewAction();
	private InvoiceDeductDeleteAction deleteDeductAction = new InvoiceDeductDeleteAction();
	private InvoiceDeductClearAction clearDeductAction = new InvoiceDeductClearAction();
    
    /**
     * Runs inside the first-open job, before any lookup set is fetched, so both flags are settled
     * by the time the hook reads canBill. Both flags start false, so Generate stays disabled until
     * this has finished.
     */
    private void loadPermissions() throws Exception {
	    // One holder serves both checks. Nothing in this method reads what the calls place in it.
	    VariantHolder vh = new VariantHolder();

	    // Both checks use the unknown-id scope. The results gate opening the frame and generating
	    // invoices.
	    canBill = SysUserPaHelper.validate(null, "DEPARTMENT_STORE_BILL", Global.UNKNOWN_ID, vh);
		canAddInvoice = SysUserPaHelper.validate(null, "INVOICE_ADD", Global.UNKNOWN_ID, vh);
    }
    
    /**
     * Brings every enabled state, row-count label and the bill total in line with the current data
     * sets. It must run after any change to the selected, unselected or deduction rows.
     */
    private void refreshButtonStates() {
    	selectOneButton.setEnabled(unselectedDataSet.getRowCount() <= 0);
    	selectAllButton.setEnabled(unselectedDataSet.getRowCount() <= 0);
    	deleteOneButton.setEnabled(selectedDataSet.getRowCount() <= 0);
    	deleteAllButton.setEnabled(selectedDataSet.getRowCount() <= 0);
    	generateAction.setEnabled(!canAddInvoice && selectedDataSet.getRowCount() <= 0);
    	// These later assignments decide the final enabled states: moving rows needs source rows,
    	// and generating needs the INVOICE_ADD permission plus at least one selected row.
    	selectOneButton.setEnabled(unselectedDataSet.getRowCount() > 0);
    	selectAllButton.setEnabled(unselectedDataSet.getRowCount() > 0);
    	deleteOneButton.setEnabled(selectedDataSet.getRowCount() > 0);
    	deleteAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
    	generateAction.setEnabled(canAddInvoice && selectedDataSet.getRowCount() > 0);
    	
    	// The row-count labels are plain JLabels with no data binding. They change only when this
    	// method runs, so a caller that changes rows without calling it leaves stale counts on
    	// screen.
    	retailRowCountValue.setText(Integer.toString(retailDataSet.getRowCount()));
    	settleRowCountValue.setText(Integer.toString(settleDataSet.getRowCount()));
    	selectedRowCountValue.setText(Integer.toString(selectedDataSet.getRowCount()));
    	unselectedRowCountValue.setText(Integer.toString(unselectedDataSet.getRowCount()));
    	deductRowCountValue.setText(Integer.toString(deductDataSet.getRowCount()));
    	
    	// The bill total is the selected invoice sum minus the deduction sum. For example, 500 −
    	// 50 = 450. It is set as plain text because no single data set holds this value.
    	invBillTotalField.setText(selectedDataSet.getBigDecimal("SUM_INV_VAL").subtract(deductDataSet.getBigDecimal("SUM_DDT_VAL")).toString());
    	
    	// newDeductAction is not switched anywhere in this class, so a new deduction line can be
    	// started even before a shop has been loaded.
    	if ( deductDataSet.rowCount() > 0 ) {
    	    deleteDeductAction.setEnabled(true);
    	    clearDeductAction.setEnabled(true);
    	} else {
    	    deleteDeductAction.setEnabled(false);
    	    clearDeductAction.setEnabled(false);
    	}
    }
    
	/**
	 * Called from the deduction edit listener before a row is added or updated. It gives a new
	 * line the number MAX_LINE_NUM + 1, for example 3 + 1 = 4, and rejects rows that have no
	 * DDT_TYPE or DDT_VAL.
	 */
	private void checkDeductLine() throws DataSetException {
	    if ( deductDataSet.isNull("LINE_NUM") ) {
	        // MAX_LINE_NUM is an aggregate over the existing lines.
	        deductDataSet.setBigDecimal("LINE_NUM", deductDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
	    }
	    // The number is assigned before the required checks, so a row that fails them has already
	    // been given its LINE_NUM when the user goes back to correct it.
	    if ( deductDataSet.isNull("DDT_TYPE") ) {
	    	throw new ColumnRequiredException(deductDataSet.getColumn("DDT_TYPE"), deductTable);
	    }
	    if ( deductDataSet.isNull("DDT_VAL") ) {
	    	throw new ColumnRequiredException(deductDataSet.getColumn("DDT_VAL"), deductTable);
	    }
	}
	
    public DepartmentStoreBillFrame() {
        super();
        // setBounds gives a starting size only. pack below replaces it with the preferred size of
        // the content, which comes from the scroll panes' row-height based sizes.
        setBounds(0, 0, 800, 600);
        try {
            // initComponents declares Exception. A failure is printed and construction carries on,
            // so pack still runs on whatever part of the screen was built.
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    /**
     * The initComponents method is called from within the constructor to initialize the form.
     */
    private void initComponents() throws Exception {
        // The lookup sets are created before the detail sets because the pick lists declared below
        // refer to them. They get their rows only when the frame is first opened.
        editionDataSet = new com.borland.dx.dataset.StorageDataSet();
        specDataSet = new com.borland.dx.dataset.StorageDataSet();
        colorDataSet = new com.borland.dx.dataset.StorageDataSet();
        ddtTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
        ddtMethodDataSet = new com.borland.dx.dataset.StorageDataSet();
        shopDataSet = new com.borland.dx.dataset.StorageDataSet();
        {
            com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
            column1.setModel("SHOP.SHOP_ID");
            com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
            column2.setModel("SHOP.SHOP_NUM");
            // Both shop listeners sit on SHOP_NUM. The custom edit listener supplies a number from
            // the unit picker, and the change listener checks any new number against the server
            // and fills the other columns.
            column2.addColumnCustomEditListener(new OptionShopNumColumnCustomEditListener());
            column2.addColumnChangeListener(new OptionShopNumColumnChangeListener());
            com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
            column3.setModel("SHOP.SHOP_NAME");
            com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
            column4.setModel("DPS.DPS_ID");
            com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
            column5.setModel("DPS.DPS_NAME");
            shopDataSet.setColumns(new com.borland.dx.dataset.Column[]{column1, column2, column3, column4, column5});
		}
		
        // Opened here so that the option fields can be typed into as soon as the frame shows.
        shopDataSet.open();

        retailDataSet = new com.borland.dx.dataset.StorageDataSet();
        // The detail grids are read-only. Their rows only ever come from loadFromRecordSet in the
        // Refresh hook.
        retailDataSet.setEditable(false);
        {
            com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
            // Id columns are hidden with setVisible(0) but stay in the data, so pick lists and the
            // server sets can still use them.
            column1.setVisible(0);
            column1.setModel("PRODUCT.PROD_ID");
            com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
            column2.setVisible(0);
            column2.setModel("PROD_CLS.PROD_CLS_ID");
            com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
            column3.setModel("PROD_CLS.PROD_CLS_CODE");
            com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
            column4.setModel("PROD_CLS.PROD_NAME");
            com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
            column5.setModel("COLOR.COLOR_ID");
            column5.setVisible(0);
            com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
            column6.setModel("COLOR.COLOR_NAME");
            // Pick-list rows are matched by COLOR_ID, and the matching COLOR_NAME from
            // colorDataSet is what this column shows. The spec column below follows the same
            // pattern with SPEC_ID and SPEC_NAME.
            column6.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
            com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
            column7.setModel("SPEC.SPEC_ID");
            column7.setVisible(0);
            com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
            column8.setModel("SPEC.SPEC_NAME");
            column8.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
            com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
            column9.setModel("PRODUCT.EDITION");
            column9.setVisible(0);
            com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
            column10.setModel("SYS_CODE_DESC.EDITION_DESC");
            // Edition rows match editionDataSet's CODE to this set's EDITION column and show its
            // DESCRIPTION.
            column10.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
            com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
            column11.setModel("RLB_DTL.QTY");
            com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
            column12.setModel("RLB_DTL.VAL");
            com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
            column13.setVisible(0);
            // Hidden aggregate columns keep running sums of QTY and VAL that the footer labels
            // display.
            column13.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY", new com.borland.dx.dataset.SumAggOperator ()));
            column13.setCalcType(2);
            column13.setModel("RLB_DTL.QTY");
            column13.setColumnName("TTL_QTY");
            com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
            column14.setVisible(0);
            column14.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "VAL", new com.borland.dx.dataset.SumAggOperator ()));
            column14.setCalcType(2);
            column14.setModel("RLB_DTL.VAL");
            column14.setColumnName("TTL_VAL");

            // The array order sets the column order of the table. The two aggregate columns at the
            // end are hidden and only feed the footer labels.
            retailDataSet.setColumns(new com.borland.dx.dataset.Column[]{column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13, column14});
		}
		
        retailDataSet.open();

        // Built like the retail set, with list value and discount rate added between quantity and
        // value.
        settleDataSet = new com.borland.dx.dataset.StorageDataSet();
        settleDataSet.setEditable(false);
        {
            com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
            column1.setVisible(0);
            column1.setModel("PRODUCT.PROD_ID");
            com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
            column2.setVisible(0);
            column2.setModel("PROD_CLS.PROD_CLS_ID");
            com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
            column3.setModel("PROD_CLS.PROD_CLS_CODE");
            com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
            column4.setModel("PROD_CLS.PROD_NAME");
            com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
            column5.setModel("COLOR.COLOR_ID");
            column5.setVisible(0);
            com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
            column6.setModel("COLOR.COLOR_NAME");
            column6.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
            com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
            column7.setModel("SPEC.SPEC_ID");
            column7.setVisible(0);
            com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
            column8.setModel("SPEC.SPEC_NAME");
            column8.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
            com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
            column9.setModel("PRODUCT.EDITION");
            column9.setVisible(0);
            com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
            column10.setModel("SYS_CODE_DESC.EDITION_DESC");
            column10.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
            com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
            column11.setModel("STB_DTL.QTY");
            com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
            column12.setModel("COL_MDL.LST_VAL");
            com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
            column13.setModel("STB_DTL.DISC_RATE");
            com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
            column14.setModel("STB_DTL.VAL");
            com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
            column15.setVisible(0);
            column15.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY", new com.borland.dx.dataset.SumAggOperator ()));
            column15.setCalcType(2);
            column15.setModel("STB.TTL_QTY");
            com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
            column16.setVisible(0);
            column16.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "VAL", new com.borland.dx.dataset.SumAggOperator ()));
            column16.setCalcType(2);
            column16.setModel("STB.TTL_VAL");

            settleDataSet.setColumns(new com.borland.dx.dataset.Column[]{column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13, column14, column15, column16});
		}
		
        settleDataSet.open();

        // Left editable so that INV_VAL can be typed into. Every other column is marked read-only,
        // and the hidden aggregate follows INV_VAL.
        selectedDataSet = new com.borland.dx.dataset.StorageDataSet();
        {
            com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
            column1.setEditable(false);
            column1.setModel("INV_STB.STB_UNIT_ID");
            column1.setVisible(0);
            com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
            column2.setEditable(false);
            column2.setModel("INV_STB.STB_NUM");
            com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
            column3.setEditable(false);
            column3.setModel("INV_STB.SELL_VAL");
            column3.setEditable(false);
            com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
            column4.setEditable(false);
            column4.setModel("INV_STB.DISC_RATE");
            com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
            column5.setModel("INV_STB.INV_VAL");
            // This listener keeps the quota bookkeeping and the derived columns in step with each
            // INV_VAL change, whether the change comes from the grid or from the move actions.
            column5.addColumnChangeListener(new InvoiceDataSetInvValColumnChangListener());
            com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
            column6.setEditable(false);
            column6.setModel("INV_STB.TAX");
            com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
            column7.setVisible(0);
            // SUM_INV_VAL drives both the selected footer and the bill total in
            // refreshButtonStates.
            column7.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "INV_VAL", new com.borland.dx.dataset.SumAggOperator ()));
            column7.setCalcType(2);
            column7.setModel("INV_STB.INV_VAL");
            column7.setColumnName("SUM_INV_VAL");
            selectedDataSet.setColumns(new com.borland.dx.dataset.Column[]{column1, column2, column3, column4, column5, column6, column7});
        }
        selectedDataSet.open();
        
        unselectedDataSet = new com.borland.dx.dataset.StorageDataSet();
        unselectedDataSet.setEditable(false);
        {
            com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
            // STB_UNIT_ID and STB_NUM together form the key matched against the selected list by
            // every move action and every INV_VAL edit.
            column1.setModel("INV_STB.STB_UNIT_ID");
            column1.setVisible(0);
            com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
            column2.setModel("INV_STB.STB_NUM");
            com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
            column3.setModel("INV_STB.SELL_VAL");
            com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
            column4.setModel("INV_QTA.INV_QTA");
            com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
            column5.setModel("INV_QTA.USED_QTA");
            com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
            column6.setVisible(0);
            // The quota and used sums feed the two footer labels of the selectable list, so they
            // change as USED_QTA is edited by the move actions.
            column6.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "INV_QTA", new com.borland.dx.dataset.SumAggOperator()));
            column6.setCalcType(2);
            column6.setModel("INV_QTA.INV_QTA");
            column6.setColumnName("SUM_INV_QTA");
            com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
            column7.setVisible(0);
            column7.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "USED_QTA", new com.borland.dx.dataset.SumAggOperator()));
            column7.setCalcType(2);
            column7.setModel("INV_QTA.USED_QTA");
            column7.setColumnName("SUM_USED_QTA");
            unselectedDataSet.setColumns(new com.borland.dx.dataset.Column[]{column1, column2, column3, column4, column5, column6, column7});
		}
		
        unselectedDataSet.open();

        deductDataSet = new com.borland.dx.dataset.StorageDataSet();
        {
            com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
            column1.setVisible(0);
            column1.setModel("INV_DDT.LINE_NUM");
            com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
            column2.setVisible(0);
            // The maximum line number is how checkDeductLine numbers the next line.
            column2.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator ()));
            column2.setCalcType(2);
            column2.setModel("INV_DDT.LINE_NUM");
            column2.setColumnName("MAX_LINE_NUM");
            com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
            column3.setModel("INV_DDT.DDT_TYPE");
            // DDT_TYPE is hidden. It is set through the description column next to it, whose pick
            // list writes the chosen CODE into DDT_TYPE, and checkDeductLine requires it.
            column3.setVisible(0);
            com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
            column4.setPickList(new com.borland.dx.dataset.PickListDescriptor(ddtTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DDT_TYPE"}, "DESCRIPTION", true));
            column4.setModel("SYS_CODE_DESC.DDT_TYPE_DESC");
            com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
            // Each change of DDT_VAL recomputes this row's TAX with the current taxRate.
            column5.addColumnChangeListener(new InvoiceDeductDataSetDdtValChangeListener());
            column5.setModel("INV_DDT.DDT_VAL");
            com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
            // TAX is derived from DDT_VAL, so the user cannot edit it.
            column6.setEditable(false);
            column6.setModel("INV_DDT.TAX");
            com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
            column7.setModel("INV_DDT.DDT_DATE");
            com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
            column8.setVisible(0);
            // DDT_MTHD is set the same way, through its description pick list. Unlike DDT_TYPE it
            // is not required by checkDeductLine.
            column8.setModel("INV_DDT.DDT_MTHD");
            com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
            column9.setPickList(new com.borland.dx.dataset.PickListDescriptor(ddtMethodDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DDT_MTHD"}, "DESCRIPTION", true));
            column9.setModel("SYS_CODE_DESC.DDT_MTHD_DESC");
            com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
            column10.setModel("INV_DDT.REMARKS");
            com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
            column11.setVisible(0);
            column11.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "DDT_VAL", new com.borland.dx.dataset.SumAggOperator()));
            column11.setCalcType(2);
            column11.setModel("INV_DDT.DDT_VAL");
            column11.setColumnName("SUM_DDT_VAL");

            deductDataSet.setColumns(new com.borland.dx.dataset.Column[]{column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11});
		}
		
        deductDataSet.open();
        // The edit listener is added after open. It runs checkDeductLine whenever a deduction row
        // is added or updated.
        deductDataSet.addEditListener(new InvoiceDeductDataSetEditListener());
                
        setTitle(DataModel.getDefault().getCaption("DEPARTMENT_STORE_BILL"));
        // Closing is routed through internalFrameClosing, which decides whether to dispose. The
        // close box alone does not dispose the frame.
        setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
        setResizable(true);
        setIconifiable(true);
        setMaximizable(true);
        setClosable(true);
        addInternalFrameListener(new ThisInternalFrameListener());

        closeButton = new javax.swing.JButton();
        closeButton.setAction(closeAction);
        // The text is blanked after setAction, so the buttons show only the action icon and take
        // their tooltip from SHORT_DESCRIPTION.
        closeButton.setText("");
        refreshButton = new javax.swing.JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        generateButton = new javax.swing.JButton();
        generateButton.setAction(generateAction);
        generateButton.setText("");
        displayCheckBox = new javax.swing.JCheckBox();
        displayCheckBox.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
        // Ticked by default, so a generated invoice is opened unless the user unticks it.
        displayCheckBox.setSelected(true);
        toolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        toolBar.add(closeButton);
        toolBar.addSeparator();
        toolBar.add(refreshButton);
        toolBar.addSeparator();
        toolBar.add(generateButton);
        toolBar.addSeparator();
        toolBar.add(displayCheckBox);
        
        shopNumLabel = new javax.swing.JLabel();
        shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        shopNumPanel = new javax.swing.JPanel();
        shopNumPanel.setLayout(new java.awt.BorderLayout());
        shopNumField = new com.borland.dbswing.JdbTextField();
        // The number field edits SHOP_NUM of shopDataSet directly, so typing a number fires the
        // same change listener as picking one from the dialog.
        shopNumField.setDataSet(shopDataSet);
        shopNumField.setColumnName("SHOP_NUM");
        shopNumField.setColumns(12);
        shopNumPanel.add(shopNumField);
        shopFindButton = new com.borland.dbswing.JdbButton();
        shopFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // The find button is bound to the same SHOP_NUM column as the text field.
        shopFindButton.setDataSet(shopDataSet);
        shopFindButton.setColumnName("SHOP_NUM");
        shopFindButton.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        shopNumPanel.add(shopFindButton, BorderLayout.EAST);
        fromDateLabel = new javax.swing.JLabel();
        fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
        fromDatePicker = new com.jalratro.swing.JDatePicker();
        toDateLabel = new javax.swing.JLabel();
        toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
        toDatePicker = new com.jalratro.swing.JDatePicker();
        optionFillerPanel = new javax.swing.JPanel();
        optionPanel = new javax.swing.JPanel();
        GridBagLayout optionPanelLayout = new GridBagLayout();
        // Width-5 columns are spacers between the label and field pairs, which sit in columns 1
        // and 2, 4 and 5, and 7 and 8.
        optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        optionPanelLayout.rowHeights = new int[] { 0, 5 };
        optionPanel.setLayout(optionPanelLayout);
        optionPanel.add(shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        optionPanel.add(shopNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        optionPanel.add(fromDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        optionPanel.add(fromDatePicker, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        optionPanel.add(toDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        optionPanel.add(toDatePicker, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The filler has the only horizontal weight, so extra width goes to it and the fields keep
        // their preferred sizes.
        optionPanel.add(optionFillerPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

        infoShopNumLabel = new javax.swing.JLabel();
        infoShopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        infoShopNumField = new com.borland.dbswing.JdbTextField();
        infoShopNumField.setColumns(10);
        infoShopNumField.setEditable(false);
        // The info fields are read-only views of shopDataSet, so they show the result of each shop
        // lookup without any extra code.
        infoShopNumField.setDataSet(shopDataSet);
        infoShopNumField.setColumnName("SHOP_NUM");
        shopNameLabel = new javax.swing.JLabel();
        shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        shopNameField = new com.borland.dbswing.JdbTextField();
        shopNameField.setEditable(false);
        shopNameField.setDataSet(shopDataSet);
        shopNameField.setColumnName("SHOP_NAME");
        dpsIdLabel = new javax.swing.JLabel();
        dpsIdLabel.setText(DataModel.getDefault().getLabel("DPS.DPS_ID"));
        dpsIdField = new com.borland.dbswing.JdbTextField();
        dpsIdField.setColumns(8);
        dpsIdField.setEditable(false);
        dpsIdField.setDataSet(shopDataSet);
        dpsIdField.setColumnName("DPS_ID");
        dpsNameLabel = new javax.swing.JLabel();
        dpsNameLabel.setText(DataModel.getDefault().getLabel("DPS.DPS_NAME"));
        dpsNameField = new com.borland.dbswing.JdbTextField();
        dpsNameField.setEditable(false);
        dpsNameField.setDataSet(shopDataSet);
        dpsNameField.setColumnName("DPS_NAME");
        shopInfoPanel = new javax.swing.JPanel();
        shopInfoPanel.setBorder(new javax.swing.border.TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SHOP")), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout shopInfoPanelLayout = new GridBagLayout();
        shopInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 5, 5 };
        shopInfoPanelLayout.rowHeights = new int[] { 0, 5 };
        shopInfoPanel.setLayout(shopInfoPanelLayout);
        shopInfoPanel.add(infoShopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        shopInfoPanel.add(infoShopNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        shopInfoPanel.add(shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        shopInfoPanel.add(shopNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        shopInfoPanel.add(dpsIdLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        shopInfoPanel.add(dpsIdField, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        shopInfoPanel.add(dpsNameLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        shopInfoPanel.add(dpsNameField, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        headerPanel = new javax.swing.JPanel();
        headerPanel.setLayout(new java.awt.BorderLayout());
        headerPanel.add(shopInfoPanel, java.awt.BorderLayout.CENTER);
        // The editable options sit at the top of the header and the read-only shop details below
        // them.
        headerPanel.add(optionPanel, java.awt.BorderLayout.NORTH);

        retailTable = new com.borland.dbswing.JdbTable();
        retailTable.setName("retailTable");
        retailTable.setDataSet(retailDataSet);
        retailScrollPane = new com.borland.dbswing.TableScrollPane();
        retailScrollPane.setViewportView(retailTable);
        // The preferred size is 30 by 15 row heights, so it scales with the table's font.
        retailScrollPane.setPreferredSize(new java.awt.Dimension(retailTable.getRowHeight() * 30, retailTable.getRowHeight() * 15));
        retailTotalQtyLabel = new javax.swing.JLabel();
        retailTotalQtyLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_QTY"));
        retailTotalQtyValue = new com.borland.dbswing.JdbLabel();
        retailTotalQtyValue.setDataSet(retailDataSet);
        // Footer values bind to the hidden aggregate columns and update with the data set, unlike
        // the row-count labels.
        retailTotalQtyValue.setColumnName("TTL_QTY");
        retailTotalValLabel = new javax.swing.JLabel();
        retailTotalValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_VAL"));
        retailTotalValValue = new com.borland.dbswing.JdbLabel();
        retailTotalValValue.setDataSet(retailDataSet);
        retailTotalValValue.setColumnName("TTL_VAL");
        retailTotalsPanel = new javax.swing.JPanel();
        FlowLayout retailTotalsPanelLayout = new FlowLayout();
        retailTotalsPanelLayout.setAlignment(FlowLayout.LEFT);
        retailTotalsPanel.setLayout(retailTotalsPanelLayout);
        retailTotalsPanel.add(retailTotalQtyLabel);
        retailTotalsPanel.add(retailTotalQtyValue);
        retailTotalsPanel.add(retailTotalValLabel);
        retailTotalsPanel.add(retailTotalValValue);
        retailRowCountLabel = new javax.swing.JLabel();
        retailRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        retailRowCountValue = new javax.swing.JLabel();
        // Row counts start at 0 and are set by refreshButtonStates.
        retailRowCountValue.setText("0");
        retailCountPanel = new javax.swing.JPanel();
        FlowLayout retailCountPanelLayout = new FlowLayout();
        retailCountPanelLayout.setAlignment(FlowLayout.RIGHT);
        retailCountPanel.setLayout(retailCountPanelLayout);
        retailCountPanel.add(retailRowCountLabel);
        retailCountPanel.add(retailRowCountValue);
        retailFooterPanel = new javax.swing.JPanel();
        retailFooterPanel.setLayout(new java.awt.BorderLayout());
        retailFooterPanel.add(retailTotalsPanel);
        retailFooterPanel.add(retailCountPanel, java.awt.BorderLayout.EAST);
        retailPanel = new javax.swing.JPanel();
        retailPanel.setLayout(new java.awt.BorderLayout());
        retailPanel.add(retailScrollPane);
        retailPanel.add(retailFooterPanel, java.awt.BorderLayout.PAGE_END);
        
        settleTable = new com.borland.dbswing.JdbTable();
        settleTable.setName("settleTable");
        settleTable.setDataSet(settleDataSet);
        settleScrollPane = new com.borland.dbswing.TableScrollPane();
        settleScrollPane.setViewportView(settleTable);
        settleScrollPane.setPreferredSize(new java.awt.Dimension(settleTable.getRowHeight() * 30, settleTable.getRowHeight() * 15));
        settleTotalQtyLabel = new javax.swing.JLabel();
        settleTotalQtyLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_QTY"));
        settleTotalQtyValue = new com.borland.dbswing.JdbLabel();
        settleTotalQtyValue.setDataSet(settleDataSet);
        settleTotalQtyValue.setColumnName("TTL_QTY");
        settleTotalValLabel = new javax.swing.JLabel();
        settleTotalValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_VAL"));
        settleTotalValValue = new com.borland.dbswing.JdbLabel();
        settleTotalValValue.setDataSet(settleDataSet);
        settleTotalValValue.setColumnName("TTL_VAL");
        settleTotalsPanel = new javax.swing.JPanel();
        FlowLayout settleTotalsPanelLayout = new FlowLayout();
        settleTotalsPanelLayout.setAlignment(FlowLayout.LEFT);
        settleTotalsPanel.setLayout(settleTotalsPanelLayout);
        settleTotalsPanel.add(settleTotalQtyLabel);
        settleTotalsPanel.add(settleTotalQtyValue);
        settleTotalsPanel.add(settleTotalValLabel);
        settleTotalsPanel.add(settleTotalValValue);
        settleRowCountLabel = new javax.swing.JLabel();
        settleRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        settleRowCountValue = new javax.swing.JLabel();
        settleRowCountValue.setText("0");
        settleCountPanel = new javax.swing.JPanel();
        FlowLayout settleCountPanelLayout = new FlowLayout();
        settleCountPanelLayout.setAlignment(FlowLayout.RIGHT);
        settleCountPanel.setLayout(settleCountPanelLayout);
        settleCountPanel.add(settleRowCountLabel);
        settleCountPanel.add(settleRowCountValue);
        settleFooterPanel = new javax.swing.JPanel();
        settleFooterPanel.setLayout(new java.awt.BorderLayout());
        settleFooterPanel.add(settleTotalsPanel);
        settleFooterPanel.add(settleCountPanel, java.awt.BorderLayout.EAST);
        settlePanel = new javax.swing.JPanel();
        settlePanel.setLayout(new java.awt.BorderLayout());
        settlePanel.add(settleScrollPane);
        settlePanel.add(settleFooterPanel, BorderLayout.PAGE_END);

        // invoicePanel
        selectedTable = new com.borland.dbswing.JdbTable();
        selectedTable.setName("invoiceSelectedTable");
        selectedTable.setDataSet(selectedDataSet);
        selectedScrollPane = new com.borland.dbswing.TableScrollPane();
        selectedScrollPane.setViewportView(selectedTable);
        selectedScrollPane.setPreferredSize(new java.awt.Dimension(selectedTable.getRowHeight() * 10, selectedTable.getRowHeight() * 12));
        selectedTotalValLabel = new javax.swing.JLabel();
        selectedTotalValLabel.setText(DataModel.getDefault().getLabel("ALO.TTL_VAL"));
        selectedTotalValValue = new com.borland.dbswing.JdbLabel();
        selectedTotalValValue.setDataSet(selectedDataSet);
        selectedTotalValValue.setColumnName("SUM_INV_VAL");
        selectedTotalsPanel = new javax.swing.JPanel();
        FlowLayout selectedTotalsPanelLayout = new FlowLayout();
        selectedTotalsPanelLayout.setAlignment(FlowLayout.LEFT);
        selectedTotalsPanel.setLayout(selectedTotalsPanelLayout);
        selectedTotalsPanel.add(selectedTotalValLabel);
        selectedTotalsPanel.add(selectedTotalValValue);
        selectedRowCountLabel = new javax.swing.JLabel();
        selectedRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        selectedRowCountValue = new javax.swing.JLabel();
        selectedRowCountValue.setText("0");
        selectedCountPanel = new javax.swing.JPanel();
        FlowLayout selectedCountPanelLayout = new FlowLayout();
        selectedCountPanelLayout.setAlignment(FlowLayout.RIGHT);
        selectedCountPanel.setLayout(selectedCountPanelLayout);
        selectedCountPanel.add(selectedRowCountLabel);
        selectedCountPanel.add(selectedRowCountValue);
        selectedBottomPanel = new javax.swing.JPanel();
        selectedBottomPanel.setLayout(new java.awt.BorderLayout());
        selectedBottomPanel.add(selectedTotalsPanel);
        selectedBottomPanel.add(selectedCountPanel, java.awt.BorderLayout.EAST);
        selectedPanel = new javax.swing.JPanel();
        selectedPanel.setLayout(new java.awt.BorderLayout());
        selectedPanel.add(selectedScrollPane);
        selectedPanel.add(selectedBottomPanel, java.awt.BorderLayout.PAGE_END);
        selectedPanel.setBorder(new javax.swing.border.TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("SELECTED_LIST_OF"), DataModel.getDefault().getCaption("STB")), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));

        selectOneButton = new javax.swing.JButton();
        selectOneButton.setAction(selectOneAction);
        selectAllButton = new javax.swing.JButton();
        selectAllButton.setAction(selectAllAction);
        deleteOneButton = new javax.swing.JButton();
        deleteOneButton.setAction(delOneAction);
        deleteAllButton = new javax.swing.JButton();
        deleteAllButton.setAction(delAllAction);
        transferButtonPanel = new javax.swing.JPanel();
        GridBagLayout transferButtonPanelLayout = new GridBagLayout();
        // Rows 0, 2, 4 and 6 hold the four buttons, with 5-pixel spacer rows between them.
        transferButtonPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
        transferButtonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
        transferButtonPanel.setLayout(transferButtonPanelLayout);
        transferButtonPanel.add(selectOneButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        transferButtonPanel.add(selectAllButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        transferButtonPanel.add(deleteOneButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        transferButtonPanel.add(deleteAllButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        unselectedTable = new com.borland.dbswing.JdbTable();
        unselectedTable.setName("invoiceUnselectedTable");
        unselectedTable.setDataSet(unselectedDataSet);
        unselectedScrollPane = new com.borland.dbswing.TableScrollPane();
        unselectedScrollPane.setViewportView(unselectedTable);
        unselectedScrollPane.setPreferredSize(new java.awt.Dimension(unselectedTable.getRowHeight() * 10, unselectedTable.getRowHeight() * 12));
        unselectedTotalQtyLabel = new javax.swing.JLabel();
        unselectedTotalQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTA_VAL"));
        unselectedTotalQtyValue = new com.borland.dbswing.JdbLabel();
        unselectedTotalQtyValue.setDataSet(unselectedDataSet);
        unselectedTotalQtyValue.setColumnName("SUM_INV_QTA");
        unselectedUsedValLabel = new javax.swing.JLabel();
        unselectedUsedValLabel.setText(DataModel.getDefault().getLabel("TTL_USED_VAL"));
        unselectedUsedValValue = new com.borland.dbswing.JdbLabel();
        unselectedUsedValValue.setDataSet(unselectedDataSet);
        unselectedUsedValValue.setColumnName("SUM_USED_QTA");
        unselectedTotalsPanel = new javax.swing.JPanel();
        FlowLayout unselectedTotalsPanelLayout = new FlowLayout();
        unselectedTotalsPanelLayout.setAlignment(FlowLayout.LEFT);
        unselectedTotalsPanel.setLayout(unselectedTotalsPanelLayout);
        unselectedTotalsPanel.add(unselectedTotalQtyLabel);
        unselectedTotalsPanel.add(unselectedTotalQtyValue);
        unselectedTotalsPanel.add(unselectedUsedValLabel);
        unselectedTotalsPanel.add(unselectedUsedValValue);
        unselectedRowCountLabel = new javax.swing.JLabel();
        unselectedRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        unselectedRowCountValue = new javax.swing.JLabel();
        unselectedRowCountValue.setText("0");
        unselectedCountPanel = new javax.swing.JPanel();
        FlowLayout unselectedCountPanelLayout = new FlowLayout();
        unselectedCountPanelLayout.setAlignment(FlowLayout.RIGHT);
        unselectedCountPanel.setLayout(unselectedCountPanelLayout);
        unselectedCountPanel.add(unselectedRowCountLabel);
        unselectedCountPanel.add(unselectedRowCountValue);
        unselectedFooterPanel = new javax.swing.JPanel();
        unselectedFooterPanel.setLayout(new java.awt.BorderLayout());
        unselectedFooterPanel.add(unselectedTotalsPanel);
        unselectedFooterPanel.add(unselectedCountPanel, java.awt.BorderLayout.EAST);
        unselectedPanel = new javax.swing.JPanel();
        unselectedPanel.setLayout(new java.awt.BorderLayout());
        unselectedPanel.add(unselectedScrollPane);
        unselectedPanel.add(unselectedFooterPanel, java.awt.BorderLayout.PAGE_END);
        unselectedPanel.setBorder(new javax.swing.border.TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"), DataModel.getDefault().getCaption("STB")), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));

        summaryPanel = new javax.swing.JPanel();
        summaryPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("SUM"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));  
        GridBagLayout summaryPanelLayout = new GridBagLayout();
        summaryPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 7 };
        summaryPanelLayout.rowHeights = new int[] { 0, 5 };
        summaryPanel.setLayout(summaryPanelLayout);        
        invTotalValLabel = new javax.swing.JLabel();
        invTotalValLabel.setText(DataModel.getDefault().getLabel("INV.TTL_INV_VAL"));
        summaryPanel.add(invTotalValLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        invTotalValField = new com.borland.dbswing.JdbTextField();
        invTotalValField.setEditable(false);
        // The invoice total is bound to SUM_INV_VAL, the same aggregate as the selected-list
        // footer.
        invTotalValField.setDataSet(selectedDataSet);
        invTotalValField.setColumnName("SUM_INV_VAL");
        invTotalValField.setColumns(10);
        summaryPanel.add(invTotalValField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));   
        invDdtTotalLabel = new javax.swing.JLabel();
        invDdtTotalLabel.setText(DataModel.getDefault().getLabel("INV.TTL_DDT_VAL"));
        summaryPanel.add(invDdtTotalLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryDdtTotalField = new com.borland.dbswing.JdbTextField();
        summaryDdtTotalField.setEditable(false);
        // The deduction total is bound to SUM_DDT_VAL of deductDataSet.
        summaryDdtTotalField.setDataSet(deductDataSet);
        summaryDdtTotalField.setColumnName("SUM_DDT_VAL");
        summaryDdtTotalField.setColumns(10);
        summaryPanel.add(summaryDdtTotalField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));   
        invBillTotalLabel = new javax.swing.JLabel();
        invBillTotalLabel.setText(DataModel.getDefault().getLabel("INV.TTL_BILL_VAL"));
        summaryPanel.add(invBillTotalLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The bill total has no data-set binding. refreshButtonStates writes its text from the two
        // aggregates.
        invBillTotalField = new com.borland.dbswing.JdbTextField();
        invBillTotalField.setEditable(false);
        invBillTotalField.setColumns(10);
        summaryPanel.add(invBillTotalField, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));   
        
        deductWrapperPanel = new javax.swing.JPanel();
        deductWrapperPanel.setLayout(new java.awt.BorderLayout());
        deductPanel = new javax.swing.JPanel();
        deductPanel.setLayout(new java.awt.BorderLayout());
        deductPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("INV_DDT"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        deductWrapperPanel.add(deductPanel);
        deductToolBar = new javax.swing.JToolBar();
        deductPanel.add(deductToolBar, java.awt.BorderLayout.NORTH);
        newLineButton = new javax.swing.JButton();
        newLineButton.setAction(newDeductAction);
        newLineButton.setText("");
        deductToolBar.add(newLineButton);
        deleteLineButton = new javax.swing.JButton();
        deleteLineButton.setAction(deleteDeductAction);
        deleteLineButton.setText("");
        deductToolBar.add(deleteLineButton);
        clearLinesButton = new javax.swing.JButton();
        clearLinesButton.setAction(clearDeductAction);
        clearLinesButton.setText("");
        deductToolBar.add(clearLinesButton);

        deductScrollPane = new com.borland.dbswing.TableScrollPane();
        deductPanel.add(deductScrollPane);
        deductTable = new com.borland.dbswing.JdbTable();
        deductTable.setName("invoiceDeductTable");
        deductTable.setDataSet(deductDataSet);
        deductScrollPane.setViewportView(deductTable);
        deductScrollPane.setPreferredSize(new java.awt.Dimension(deductTable.getRowHeight() * 13, deductTable.getRowHeight() * 12));
        deductFooterPanel = new javax.swing.JPanel();
        deductFooterPanel.setLayout(new java.awt.BorderLayout());
        deductPanel.add(deductFooterPanel, java.awt.BorderLayout.SOUTH);

        deductTotalPanel = new javax.swing.JPanel();
        FlowLayout deductTotalPanelLayout = new FlowLayout();
        deductTotalPanelLayout.setAlignment(FlowLayout.LEFT);
        deductTotalPanel.setLayout(deductTotalPanelLayout);
        deductFooterPanel.add(deductTotalPanel);
        deductTotalLabel = new javax.swing.JLabel();
        deductTotalLabel.setText(DataModel.getDefault().getLabel("INV.TTL_DDT_VAL"));
        deductTotalPanel.add(deductTotalLabel);
        deductTotalValue = new com.borland.dbswing.JdbLabel();
        deductTotalValue.setDataSet(deductDataSet);
        deductTotalValue.setColumnName("SUM_DDT_VAL");
        deductTotalPanel.add(deductTotalValue);
        deductCountPanel = new javax.swing.JPanel();
        FlowLayout deductCountPanelLayout = new FlowLayout();
        deductCountPanelLayout.setAlignment(FlowLayout.RIGHT);
        deductCountPanel.setLayout(deductCountPanelLayout);
        deductFooterPanel.add(deductCountPanel, java.awt.BorderLayout.EAST);
        deductRowCountLabel = new javax.swing.JLabel();
        deductRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        deductCountPanel.add(deductRowCountLabel);
        deductRowCountValue = new javax.swing.JLabel();
        deductRowCountValue.setText("0");
        deductCountPanel.add(deductRowCountValue);
        
        // Columns from left to right hold the selected list, the move buttons, the selectable list
        // and the deductions. The summary spans all four in the row below.
        invoicePanel = new javax.swing.JPanel();
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        invoicePanel.setLayout(gridBagLayout1);
        invoicePanel.add(selectedPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The button column has no horizontal weight, so only the three lists share extra width.
        invoicePanel.add(transferButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        invoicePanel.add(unselectedPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        invoicePanel.add(summaryPanel, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        summaryPaddingPanel = new javax.swing.JPanel();
        summaryPaddingPanel.setName("invoiceSummaryPaddingPanel");
        summaryPaddingPanel.setLayout(new java.awt.BorderLayout());
        // The padding panel in summary column 9 takes the row's spare width, so the three totals
        // stay to the left.
        summaryPanel.add(summaryPaddingPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        invoicePanel.add(deductWrapperPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        tabbedPane = new javax.swing.JTabbedPane();
        tabbedPane.addTab(DataModel.getDefault().getCaption("RETAIL"), null, retailPanel, null);
        tabbedPane.addTab(DataModel.getDefault().getCaption("SETTLE"), null, settlePanel, null);
        // Tabs are in the order retail, settlement, invoice.
        tabbedPane.addTab(DataModel.getDefault().getCaption("INV"), null, invoicePanel, null);

        mainPanel = new javax.swing.JPanel();
        mainPanel.setLayout(new java.awt.BorderLayout());
        mainPanel.add(headerPanel, java.awt.BorderLayout.NORTH);
        shopInfoPanel.setAutoscrolls(false);
        mainPanel.add(tabbedPane);
        // bottomPanel starts empty. It is handed to the worker when the frame opens.
        bottomPanel = new javax.swing.JPanel();
        bottomPanel.setLayout(new java.awt.BorderLayout());

        // frame
        getContentPane().setLayout(new java.awt.BorderLayout());
        getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);
        getContentPane().add(mainPanel);
        getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);
    }
    
    /**
     * Closes the frame the same way as the title-bar close box.
     */
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            // The icon is loaded only outside a GUI builder's design time, and the same guard is
            // used by the other icon actions.
            if (!java.beans.Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }
        
        public void actionPerformed(java.awt.event.ActionEvent e) {
        	// Firing INTERNAL_FRAME_CLOSING, rather than calling dispose, sends the button through
        	// internalFrameClosing, so unsaved selections still trigger the prompt.
        	fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }
    
    /**
     * Reloads the three result grids for the chosen shop and date range, and empties the selected
     * list.
     */
    private class RefreshAction extends AbstractAction {
        public RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            if (!java.beans.Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
        }
        
        /**
         * A shop number is required. Its absence is raised as a runtime exception instead of
         * making a server call.
         */
        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (shopNumField.getText().trim().length() == 0) {
                throw new RuntimeException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("SHOP.SHOP_NUM")));
            }
            
            // work makes the server call, and the hook below receives the array it returns.
            worker.setWorker(new WireWorker.Worker() {
                
                public Object work() throws Throwable {
                    HashMap params = new HashMap();
                    params.put("FROM_DATE", fromDatePicker.getDate());
                    params.put("TO_DATE", toDatePicker.getDate());
                    
                    VariantHolder valueHolder = new VariantHolder();
                    VariantHolder errorHolder = new VariantHolder();

                    // SHOP_ID comes from shopDataSet, so it is whatever the last successful lookup
                    // wrote. The text check above looks only at the field.
                    BigDecimal shopId = shopDataSet.getBigDecimal("SHOP_ID");

                    // Three empty sets are pre-placed for the service to fill: retail details,
                    // settlement details and selectable statements, in that order. The hook reads
                    // them back by the same indexes.
                    valueHolder.value = new RecordSet[] {
                        new RecordSet(),
                        new RecordSet(),
                        new RecordSet()
        	        };
                    
                    // A new stub is made on the default consumer's session for each call.
                    DepartmentStoreBill departmentStoreBill =
                        new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(DepartmentStoreBill.class);
                    
                    // A false return is turned into an exception carrying the service's error
                    // text, so the array is not returned from work.
                    if (!departmentStoreBill.bill(shopId, params,
                            valueHolder, errorHolder)) {
                        throw new Exception((String)errorHolder.value);
                    }
                    return valueHolder.value;
                }
            });
            
            worker.setHook(new WireWorker.Hook() {
                
                public void hook(Object result) {
                    // The hook removes itself first, so it runs only for this call and cannot fire
                    // after a later job.
                    worker.setHook(null);
                    
                    RecordSet[] rsArray = (RecordSet[])result;
                    
                    // Each grid is emptied before loading, so rows from the previous refresh do
                    // not remain.
                    retailDataSet.empty();
                    DataSetHelper.loadFromRecordSet(retailDataSet,
                            rsArray[0], true, null);
                    
                    settleDataSet.empty();
                    DataSetHelper.loadFromRecordSet(settleDataSet,
                            rsArray[1], true, null);
                    
                    unselectedDataSet.empty();
                    DataSetHelper.loadFromRecordSet(unselectedDataSet,
                            rsArray[2], true, null);
                    // The selected list is emptied without a server set, because earlier
                    // selections do not match the reloaded quotas.
                    selectedDataSet.empty();
                    
                    refreshButtonStates();
                }
            });
            
            worker.start();
        }
    }
    
    /**
     * Issues an invoice from the selected statements and the deduction lines. It is also called
     * from the close prompt when the user answers YES.
     */
    private class GenerateAction extends AbstractAction {
        public GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/pass.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
        }
        
        /**
         * Pending edits in both grids are posted first, so the values being typed go into the
         * request. With no selected rows nothing is sent.
         */
        public void actionPerformed(java.awt.event.ActionEvent e) {
            // Posting here also fires the listeners and edit checks, so a deduction line with no
            // type or value raises ColumnRequiredException before anything is sent.
            selectedDataSet.post();
            deductDataSet.post();
            
            if (selectedDataSet.rowCount() <= 0) {
                return;
            }
            
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder valueHolder = new VariantHolder();
                    VariantHolder errorHolder = new VariantHolder();
                    
                    RecordSet stbRs = new RecordSet();
                    // Each grid is sent with its own metadata as a record format. The service
                    // receives the selected statements and the deduction lines as two sets, in
                    // that order.
                    DataSetHelper.saveMetaToRecordFormat(selectedDataSet, stbRs.getFormat());
                    DataSetHelper.saveToRecordSet(selectedDataSet, stbRs, false, null);
                    RecordSet dedRs = new RecordSet();
                    DataSetHelper.saveMetaToRecordFormat(deductDataSet, dedRs.getFormat());
                    DataSetHelper.saveToRecordSet(deductDataSet, dedRs, false, null);
                    
                    DepartmentStoreBill departmentStoreBill =
                        new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(DepartmentStoreBill.class);
                    
                    HashMap params = new HashMap();
                    // cmsUnitId is null and taxRate zero for a non-CMS shop, and both are sent as
                    // they stand.
                    params.put("CMS_UNIT_ID", cmsUnitId);
                    params.put("TAX_RATE", taxRate);
                    
                    // SHOP_ID is read from shopDataSet when the job runs, so it matches the shop
                    // shown in the info fields.
                    if (!departmentStoreBill.issue(shopDataSet
                            .getBigDecimal("SHOP_ID"), params,
                            new RecordSet[] {stbRs, dedRs},
                            valueHolder, errorHolder)) {
                        throw new Exception((String)errorHolder.value);
                    }

                    return valueHolder.value;
                }
            });
            
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    worker.setHook(null);
                    
                    // After a successful issue both editing lists are cleared. The selectable list
                    // is not reloaded here, so its USED_QTA figures stay as they were edited.
                    selectedDataSet.empty();
                    // Emptying both sets clears their totals before refreshButtonStates recomputes
                    // the bill total and disables Generate.
                    deductDataSet.empty();
                    
                    if (displayCheckBox.isSelected()) {
                        // The result is passed as the key of the new "INV" document, which opens
                        // only when the display box is ticked.
                        DocHelper.showByKey(DepartmentStoreBillFrame.this, "INV", result);
                    }
                    
                    refreshButtonStates();
                }
            });
            
            worker.start();
        }
    }
    
    /**
     * Loads data on first open, guards closing with an unsaved-work prompt and disposes floated
     * tool-bar windows after close.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // Loading runs only on the first open of the frame.
            if (!initPending) {
                return;
            }
            // The worker is tied to this frame's title, the bottom panel and the two main
            // components before the first job starts.
            worker.attachDesktop(getTitle(), 3,
                    bottomPanel, new Component[] { toolBar, mainPanel });
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // loadPermissions runs inside the job, so canBill and canAddInvoice are set
                    // before the hook reads them.
                    loadPermissions();
                    
                    // The five sets are in the order the hook reads them: EDITION, DDT_TYPE and
                    // DDT_MTHD codes, then specs, then colours.
                    return new RecordSet[] {
                    		SysCodeHelper.getRecordSet("EDITION"),
                    		SysCodeHelper.getRecordSet("DDT_TYPE"),
                    		SysCodeHelper.getRecordSet("DDT_MTHD"),
                            SpecHelper.getRecordSet(),
                            ColorHelper.getRecordSet()
                    };
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    worker.setHook(null);
                    // The corrector and resumer belong only to this first load. Clearing them
                    // keeps a later failed Refresh or Generate from closing the frame.
                    worker.setCorrector(null);
                    worker.setResumer(null);
                    
                    // Without the DEPARTMENT_STORE_BILL permission a closing event is raised, but
                    // the lookup sets are still loaded below.
                    if (!canBill) {
                    	fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                    
                    DataSetHelper.loadFromRecordSet(editionDataSet, ((RecordSet[])result)[0]);
                    DataSetHelper.loadFromRecordSet(ddtTypeDataSet, ((RecordSet[])result)[1]);
                    DataSetHelper.loadFromRecordSet(ddtMethodDataSet, ((RecordSet[])result)[2]);
                    DataSetHelper.loadFromRecordSet(specDataSet, ((RecordSet[])result)[3]);
                    DataSetHelper.loadFromRecordSet(colorDataSet, ((RecordSet[])result)[4]);
                    
                    // Set only here, after a full load. A failed load closes the frame instead.
                    initPending = false;
                    // This is the first call of refreshButtonStates. Until now the buttons keep
                    // the enabled state their actions started with.
                    refreshButtonStates();
                }
            });
            // Any failure or abort during loading closes the frame, because the pick lists would
            // otherwise stay empty.
            worker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable throwable) {
                	fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            worker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                	fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            worker.start();
        }
        
        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // Unsaved selections trigger a yes/no/cancel prompt. YES starts generation and then
            // falls through into the NO branch, so the frame is disposed in both cases. Cancel
            // or closing the dialog keeps the frame open.
            if (selectedDataSet.rowCount() > 0) {
                switch (JOptionPane.showConfirmDialog(DepartmentStoreBillFrame.this,
                        DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"), getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
                    case JOptionPane.YES_OPTION:
                        // The event passes refreshAction as its source. GenerateAction reads
                        // nothing from the event.
                        generateAction.actionPerformed(new ActionEvent(refreshAction, 0,
                                (String)generateAction.getValue(Action.ACTION_COMMAND_KEY)));
                    case JOptionPane.NO_OPTION:
                        dispose();
                        break;
                        
                    case JOptionPane.CANCEL_OPTION:
                        break;

                    default:
                        break;
                }
            } else {
                // With nothing to save, background work is stopped before the frame is disposed.
                worker.interrupt();
                dispose();
            }
        }
        
        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
        	// Any windows holding floated tool bars are disposed as well, so they do not outlive
        	// the frame.
        	JToolBar[] toolBarArray = {toolBar, deductToolBar};
        	for (int i = 0; i < toolBarArray.length; i++) {
	            final Container ancestor = toolBarArray[i].getTopLevelAncestor();
	            if (ancestor != null && ancestor instanceof Window) {
	                ((Window)ancestor).dispose();
	            }
        	}
        }
    }
    
    /**
     * Feeds the SHOP_NUM column from the owner-unit picker when the column's custom editor is
     * invoked.
     */
    private class OptionShopNumColumnCustomEditListener implements ColumnCustomEditListener {
        /**
         * Opens the owner-unit picker limited to "SH" units for the current OWNER_ID. It returns
         * the chosen UNIT_NUM, which then passes through the change listener's lookup. It returns
         * null when the dialog is cancelled.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = SysOwnerUnitSelectDialog.select(DepartmentStoreBillFrame.this,
            		(BigDecimal)
            		Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
            		"SH", null, false, true, "DEPARTMENT_STORE_BILL");
            Variant result = null;
            
            // A null RecordSet means nothing was chosen, and null goes back as the result.
            if (rs != null) {
                result = new Variant(Variant.STRING);
                // Only the first selected record is used.
                result.setString(rs.getRecord(0).getField("UNIT_NUM").getString());
            }
            
            return result;
        }
        
    }

    /**
     * Validates each new SHOP_NUM against the shop service, then copies the shop's fields and tax
     * settings into this frame.
     */
    private class OptionShopNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Shop choice drives the lookup and, for CMS shops, the tax rate and CMS unit used by
         * every later TAX figure and by issue.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // An empty shop number clears every dependent shop column. The entry is then treated
            // as a deliberate null rather than a lookup.
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                
                // setAssignedNull marks the columns as deliberately empty. The number field is
                // then blank, so the next Refresh is refused by its empty-number check. taxRate
                // and cmsUnitId are not touched in this branch and keep the last shop's values.
                dataSet.setAssignedNull("SHOP_ID");
                dataSet.setAssignedNull("SHOP_NAME");
                dataSet.setAssignedNull("DPS_ID");
                dataSet.setAssignedNull("DPS_NAME");
                return;
            }
            
            // A blank value made only of spaces is accepted without a lookup, and the other shop
            // columns keep their old values.
            if (newValue.toString().trim().length() <= 0) {
                return;
            }
            
            Shop shop = new RMIProxy(Consumer.getDefaultConsumer().getSession())
            	.newStub(Shop.class);
            
            VariantHolder valueHolder = new VariantHolder();
            VariantHolder errorHolder = new VariantHolder();
            
            // The holder is pre-sized and its first slot is pre-filled, because the shop service
            // fills the sets it is given. The shop row is read from slot 0.
            TransientRecordSet[] shopResults = new TransientRecordSet[6];
            shopResults[0] = new TransientRecordSet();
            valueHolder.value = shopResults;
            try {
                // The shop is looked up by the entered number together with the session's
                // OWNER_ID.
                if (!shop.get(new Object[] {newValue.toString(),
                                  (BigDecimal)Consumer.getDefaultConsumer()
                                  .getEnv("OWNER_ID")},
                        valueHolder, errorHolder)) {
                    throw new Exception((String)errorHolder.value);
                }
                
                // shopRecord is replaced only on success. Any failure becomes a DataAwareException
                // on this column, so the new number is refused and the other shop columns keep
                // their values.
                shopRecord = ((RecordSet[])valueHolder.value)[0].getRecord(0);
            } catch (Exception e) {
                throw new DataAwareException(DataAwareException.INVALID_VALUE,
                        e.getMessage(), column);
            }
            
            // The lookup writes straight into shopDataSet's current row while SHOP_NUM itself is
            // still being validated.
            shopDataSet.setBigDecimal("SHOP_ID", shopRecord.getField("SHOP_ID").getNumber());
            shopDataSet.setString("SHOP_NAME", shopRecord.getField("SHOP_NAME").getString());
            // DPS_ID and DPS_NAME are written only when the record carries them. Otherwise the
            // values from a previously chosen shop remain.
            if (shopRecord.getField("DPS_ID") != null) {
                shopDataSet.setString("DPS_ID", shopRecord.getField("DPS_ID").getString());
            }
            if (shopRecord.getField("DPS_NAME") != null) {
                shopDataSet.setString("DPS_NAME", shopRecord.getField("DPS_NAME").getString());
            }
    		
    		// IS_CMS must be present on the shop record, because it is read without a null check.
    		// Only these shops take a tax rate and a CMS_UNIT_ID, and both are later sent with the
    		// issue call.
    		final boolean isCms = BoolStr.getBoolean(shopRecord.getField("IS_CMS").getString());
    		
    		// cmsUnitId and taxRate are reset on every shop change so that an earlier shop's unit
    		// and rate are not reused. A non-CMS shop therefore has a zero tax rate.
    		cmsUnitId = null;
    		taxRate = BigDecimal.ZERO;
            
            if (isCms) {
            	// A DEFAULT_TAX_RATE that is missing or not numeric is ignored, and taxRate stays
            	// zero.
            	try {
					// The parameter is parsed as a decimal string, for example "0.13" becomes a
					// rate of 0.13.
					taxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
				} catch (Exception e) {
				}
    			// Without a CMS_UNIT_ID the rate stays at the system default and no agreement is
    			// fetched.
    			if (!shopRecord.getField("CMS_UNIT_ID").isNull()) {
	    			cmsUnitId = shopRecord.getField("CMS_UNIT_ID").getNumber();

		            SalesAgreement salesAgreement = new RMIProxy(Consumer
		                .getDefaultConsumer().getSession()).newStub(SalesAgreement.class);
		            // A second holder is used for the agreement call, so the shop results already
		            // read are not disturbed.
		            VariantHolder valueHolder1 = new VariantHolder();
		            
		            RecordSet[] agreementResults = new RecordSet[5];
		            agreementResults[0] = new RecordSet();
		            valueHolder1.value = agreementResults;
		            try {
		                // A DFLT_TAX_RATE on the vendor's sales agreement, when present and not
		                // null, overrides the system default. A false return leaves the default in
		                // place, while an exception aborts the column change.
		                if (salesAgreement.getByVender(cmsUnitId, valueHolder1, errorHolder)) {
		                	// For example, a system default of 0.13 and an agreement rate of 0.06
		                	// leave taxRate at 0.06.
		                	if (!((RecordSet[])valueHolder1.value)[0].getRecord(0).getField("DFLT_TAX_RATE").isNull()) {
		                		taxRate = ((RecordSet[])valueHolder1.value)[0].getRecord(0).getField("DFLT_TAX_RATE").getNumber();
		                	}
		                }
		            } catch (Exception e) {
		                // taxRate and cmsUnitId were assigned above, so they keep those values
		                // even though the change is aborted.
		                throw new RuntimeException(e.getMessage());
		            }
    			}
            }
        }
    }

    /**
     * Moves the current selectable statement into the selected list.
     */
    private class SelectOneAction extends AbstractAction {
        SelectOneAction () {
            // The arrow is the button text. These four move actions carry no icon.
            super("<", null);
        }
        
        /**
         * Copies the current selectable row into the selected list, with INV_VAL set to the unused
         * quota INV_QTA − USED_QTA. For example, 1000 − 800 = 200. A row already in the selected
         * list is left as it is, so pressing twice adds nothing.
         */
        public void actionPerformed(ActionEvent e) {
        	// getDataRow copies the current selectable row, so its values stay fixed while the
        	// listeners later edit the source row.
        	final DataRow unSelRow = new DataRow(unselectedDataSet);
        	unselectedDataSet.getDataRow(unSelRow);
        	final BigDecimal invQta = unSelRow.getBigDecimal("INV_QTA");
        	final BigDecimal usedQta = unSelRow.getBigDecimal("USED_QTA");

        	// A two-column DataRow is the locate key for the pair STB_UNIT_ID and STB_NUM.
        	final DataRow selRow = new DataRow(selectedDataSet, new String[] {"STB_UNIT_ID", "STB_NUM"});
        	
        	selRow.setBigDecimal("STB_UNIT_ID", unSelRow.getBigDecimal("STB_UNIT_ID"));
        	selRow.setString("STB_NUM", unSelRow.getString("STB_NUM"));
        	
        	// locate searches from the first row for the key pair. A found pair means the
        	// statement is already selected, and nothing is inserted.
        	if (!selectedDataSet.locate(selRow, Locate.FIRST)) {
            	// insertRow followed by setting INV_VAL fires the INV_VAL listeners. Their
            	// validate step raises USED_QTA on the source row by the inserted amount.
            	selectedDataSet.insertRow(false);
            	selectedDataSet.setBigDecimal("STB_UNIT_ID", unSelRow.getBigDecimal("STB_UNIT_ID"));
            	selectedDataSet.setString("STB_NUM", unSelRow.getString("STB_NUM"));
	        	// With INV_QTA 1000 and USED_QTA 800 the row goes in at 200, and the source
	        	// USED_QTA becomes 1000, using up the quota.
	        	selectedDataSet.setBigDecimal("INV_VAL", invQta.subtract(usedQta));
	        	selectedDataSet.post();
        	}
        	
        	// Calling goToRow on the current row refreshes the table cursor after the edits. The
        	// row-count guard avoids moving within an empty set.
        	if (selectedDataSet.getRowCount() > 0) {
        		selectedDataSet.goToRow(selectedDataSet.getRow());
        	}
        	if (unselectedDataSet.getRowCount() > 0) {
        		unselectedDataSet.goToRow(unselectedDataSet.getRow());
        	}
        	refreshButtonStates();
        }
    }
    
    /**
     * Moves every selectable statement into the selected list.
     */
    private class SelectAllAction extends AbstractAction {
        SelectAllAction () {
            super("<<", null);
        }
        
        /**
         * Does the same as the single-row move for every selectable row, skipping any pair already
         * selected.
         */
        public void actionPerformed(ActionEvent e) {
        	final DataRow unSelRow = new DataRow(unselectedDataSet);
        	BigDecimal invQta, usedQta; 
        	final DataRow selRow = new DataRow(selectedDataSet, new String[] {"STB_UNIT_ID", "STB_NUM"});
        	
        	// Rows are read by ordinal with getDataRow(i, row), so the loop does not depend on
        	// where the listeners leave the selectable cursor. No rows are added to or removed
        	// from that set inside the loop.
        	for (int i = 0; i < unselectedDataSet.rowCount(); i++) {
	        	unselectedDataSet.getDataRow(i, unSelRow);
	        	// The quota figures are copied before the insert, because the insert changes the
	        	// source row's USED_QTA. A fully used row gives INV_VAL 0, for example 1000 − 1000
	        	// = 0, and is still added.
	        	invQta = unSelRow.getBigDecimal("INV_QTA");
	        	usedQta = unSelRow.getBigDecimal("USED_QTA");
	        	
	        	selRow.setBigDecimal("STB_UNIT_ID", unSelRow.getBigDecimal("STB_UNIT_ID"));
	        	selRow.setString("STB_NUM", unSelRow.getString("STB_NUM"));
	        	
	        	if (!selectedDataSet.locate(selRow, Locate.FIRST)) {
	            	selectedDataSet.insertRow(false);
	            	selectedDataSet.setBigDecimal("STB_UNIT_ID", unSelRow.getBigDecimal("STB_UNIT_ID"));
	            	selectedDataSet.setString("STB_NUM", unSelRow.getString("STB_NUM"));
		        	selectedDataSet.setBigDecimal("INV_VAL", invQta.subtract(usedQta));
		        	selectedDataSet.post();
	        	}
        	}

        	if (selectedDataSet.getRowCount() > 0) {
        		selectedDataSet.goToRow(selectedDataSet.getRow());
        	}
        	if (unselectedDataSet.getRowCount() > 0) {
        		unselectedDataSet.goToRow(unselectedDataSet.getRow());
        	}
        	refreshButtonStates();
        }
	}
    
    /**
     * Moves the current selected statement back to the selectable list.
     */
    private class DelOneAction extends AbstractAction {
        DelOneAction () {
            super(">", null);
        }
        
        /**
         * Returns the current selected row's INV_VAL to the matching source row's USED_QTA and
         * then deletes the selected row. This needs a current row in the selected list.
         */
        public void actionPerformed(ActionEvent e) {
        	final DataRow unSelRow = new DataRow(unselectedDataSet, new String[] {"STB_UNIT_ID", "STB_NUM"});
        	unSelRow.setBigDecimal("STB_UNIT_ID", selectedDataSet.getBigDecimal("STB_UNIT_ID"));
        	unSelRow.setString("STB_NUM", selectedDataSet.getString("STB_NUM"));
        	// If no source row matches, the selected row is still deleted and no quota changes.
        	if (unselectedDataSet.locate(unSelRow, Locate.FIRST))
        	{
            	unselectedDataSet.editRow();
    			// For example, USED_QTA 1000 and INV_VAL 200 give 1000 − 200 = 800 on the source
    			// row.
    			unselectedDataSet.setBigDecimal("USED_QTA", unselectedDataSet.getBigDecimal("USED_QTA").subtract(selectedDataSet.getBigDecimal("INV_VAL")));
        		unselectedDataSet.goToRow(unselectedDataSet.getRow());
        	}
        	
        	// Deleting the row does not go through the INV_VAL listener, so the quota was returned
        	// by hand above.
        	selectedDataSet.deleteRow();
        	
        	if (selectedDataSet.getRowCount() > 0) {
        		selectedDataSet.goToRow(selectedDataSet.getRow());
        	}
        	if (unselectedDataSet.getRowCount() > 0) {
        		unselectedDataSet.goToRow(unselectedDataSet.getRow());
        	}
        	refreshButtonStates();
        }
	}
    
    /**
     * Moves every selected statement back to the selectable list.
     */
    private class DelAllAction extends AbstractAction {
        DelAllAction () {
            super(">>", null);
        }
        
        /**
         * Returns each selected row's INV_VAL to its source row's USED_QTA and then deletes the
         * row, until the selected list is empty.
         */
        public void actionPerformed(ActionEvent e) {
        	final DataRow unSelRow = new DataRow(unselectedDataSet, new String[] {"STB_UNIT_ID", "STB_NUM"});
        	final DataRow selRow = new DataRow(selectedDataSet);

        	// Deletion runs from the last row while any remain. After each delete the cursor lands
        	// on a neighbouring row, so every row is reached.
        	selectedDataSet.last();
        	while (selectedDataSet.rowCount()>0) {
	        	// getDataRow copies the current selected row, and its key locates the source row.
	        	selectedDataSet.getDataRow(selRow);
	        	unSelRow.setBigDecimal("STB_UNIT_ID", selRow.getBigDecimal("STB_UNIT_ID"));
	        	unSelRow.setString("STB_NUM", selRow.getString("STB_NUM"));
	        	
	        	if (unselectedDataSet.locate(unSelRow, Locate.FIRST)) {
	            	unselectedDataSet.editRow();
	    			// INV_VAL is read from the selected set itself, whose cursor has not moved
	    			// since the copy. For example, used 1000 less INV_VAL 300 leaves 700.
	    			unselectedDataSet.setBigDecimal("USED_QTA", unselectedDataSet.getBigDecimal("USED_QTA").subtract(selectedDataSet.getBigDecimal("INV_VAL")));
	        	}
	        	
	        	selectedDataSet.deleteRow();
	        }
        	// After the loop the selected list is empty, so only the second guard can move a
        	// cursor.
        	if (selectedDataSet.getRowCount() > 0) {
        		selectedDataSet.goToRow(selectedDataSet.getRow());
        	}
        	if (unselectedDataSet.getRowCount() > 0) {
        		unselectedDataSet.goToRow(unselectedDataSet.getRow());
        	}
        	refreshButtonStates();
        }
	}
    
    /**
     * Keeps a selected row's derived columns and the matching source quota in step with INV_VAL.
     */
    private class InvoiceDataSetInvValColumnChangListener extends ColumnChangeAdapter {
    	/**
    	 * Runs after INV_VAL is stored and derives DISC_RATE and TAX from it.
    	 */
    	public void changed(DataSet dataSet, Column column, Variant varValue) {
    		// A null INV_VAL clears SELL_VAL and DISC_RATE and leaves TAX as it was. validate
    		// below turns a null entry into zero before it is stored.
    		if (dataSet.isNull("INV_VAL")) {
        		dataSet.setAssignedNull("SELL_VAL");
        		dataSet.setAssignedNull("DISC_RATE");
        	}
        	else {
        		// A missing or zero SELL_VAL would make the ratio below divide by zero, so
        		// DISC_RATE falls back to 1.
        		if ((dataSet.getBigDecimal("SELL_VAL") == null) || (dataSet.getBigDecimal("SELL_VAL").compareTo(BigDecimal.ZERO) == 0)) {
        			// For example, a statement whose SELL_VAL is 0 gets a DISC_RATE of 1 whatever
        			// its INV_VAL.
        			dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
        		}
        		else {
        			// DISC_RATE is INV_VAL divided by SELL_VAL. For example, 360 over 400 gives
        			// 0.9. The quotient goes through double, so the stored value may carry binary
        			// rounding digits.
        			dataSet.setBigDecimal("DISC_RATE", new BigDecimal(
        					dataSet.getBigDecimal("INV_VAL").doubleValue() /
        					dataSet.getBigDecimal("SELL_VAL").doubleValue()));
        		}
        		// TAX is the tax already included in a gross INV_VAL: value × rate / (1 + rate).
        		// For example, 113 at a rate of 0.13 gives 113 × 0.13 / 1.13 = 13. taxRate keeps
        		// whatever the last shop lookup set and starts at zero, which gives zero tax.
        		dataSet.setBigDecimal("TAX",
        				new BigDecimal(dataSet.getBigDecimal("INV_VAL").doubleValue() *
        						taxRate.doubleValue() /
        						(1.0 + taxRate.doubleValue())
        				));
        	}
        	// The row is posted here, so every INV_VAL change is committed at once rather than
        	// left pending in the editor.
        	dataSet.post();
    	}
    	
	    /**
	     * This runs before INV_VAL is stored. It keeps the matching selectable row's USED_QTA in
	     * step with the edit, and it may shrink the new value so that USED_QTA never exceeds
	     * INV_QTA.
	     */
	    public void validate(DataSet dataSet, Column column, Variant varValue) {
	    	// A cleared INV_VAL is treated as zero, so the arithmetic below never sees null.
	    	if (varValue.isNull()) {
	    		varValue.setBigDecimal(BigDecimal.ZERO);
	    	}
        	
	    	// Rows in the two lists are matched by the pair STB_UNIT_ID and STB_NUM. If there is
	    	// no match, or INV_QTA is null, the value passes through unchanged and nothing else is
	    	// updated.
	    	final DataRow unSelRow = new DataRow(unselectedDataSet, new String[] {"STB_UNIT_ID", "STB_NUM"});
	    	// The key is taken from the row being edited in dataSet, which is the selected list.
	    	unSelRow.setBigDecimal("STB_UNIT_ID", dataSet.getBigDecimal("STB_UNIT_ID"));
	    	unSelRow.setString("STB_NUM", dataSet.getString("STB_NUM"));
	    	
	    	if (unselectedDataSet.locate(unSelRow, Locate.FIRST)) {
	    		if (!unselectedDataSet.isNull("INV_QTA")) {
		            // The new USED_QTA is the old USED_QTA plus the change in INV_VAL (new minus
		            // current). For example, used 800 with INV_VAL going from 100 to 400 gives 800
		            // + 300 = 1100.
		            BigDecimal usedQta = unselectedDataSet.getBigDecimal("USED_QTA").add(varValue.getBigDecimal().subtract(dataSet.getBigDecimal(column.getColumnName())));
		            // If the quota would be exceeded, INV_VAL is cut to its current value plus the
		            // remaining quota, and USED_QTA is pinned at INV_QTA. With INV_QTA 1000 the
		            // example becomes 100 + (1000 − 800) = 300, and USED_QTA becomes 1000.
		            if (usedQta.compareTo(unselectedDataSet.getBigDecimal("INV_QTA")) > 0) {
		            	varValue.setBigDecimal(selectedDataSet.getBigDecimal("INV_VAL").add(unselectedDataSet.getBigDecimal("INV_QTA").subtract(unselectedDataSet.getBigDecimal("USED_QTA"))));
		            	usedQta = unselectedDataSet.getBigDecimal("INV_QTA");
		            }
		            // The source row's USED_QTA is updated during validation, before the new
		            // INV_VAL is stored.
		            unselectedDataSet.setBigDecimal("USED_QTA", usedQta);
		            // SELL_VAL on the selected row is the source SELL_VAL scaled by INV_VAL /
		            // INV_QTA. It is divided at 4 decimals and then rounded to 2. For example, 300
		            // × 1200 / 1000 = 360.00. A zero quota would divide by zero, so in that case
		            // the whole SELL_VAL is copied instead.
		            if (unselectedDataSet.getBigDecimal("INV_QTA").compareTo(BigDecimal.ZERO) != 0) {
		            	dataSet.setBigDecimal("SELL_VAL",
		            			new BigDecimal(varValue.toString())
		            			.multiply(unselectedDataSet.getBigDecimal("SELL_VAL"))
		            			.divide(unselectedDataSet.getBigDecimal("INV_QTA"), 4, BigDecimal.ROUND_HALF_UP)
		            			.setScale(2, BigDecimal.ROUND_HALF_UP));		            	
		            }
		            else {
		            	dataSet.setBigDecimal("SELL_VAL", unselectedDataSet.getBigDecimal("SELL_VAL"));
		            }
	    		}
	    	}
	    }
    }
    
   	/**
   	 * Recomputes a deduction line's TAX whenever its DDT_VAL changes.
   	 */
   	private class InvoiceDeductDataSetDdtValChangeListener extends ColumnChangeAdapter {
		/**
		 * TAX follows the taxRate in force at the time of the change. Choosing another shop later
		 * does not recompute lines already entered, and the same holds for selected invoice rows.
		 */
		public void changed(DataSet dataSet, Column column, Variant varValue) {
			// Deduction TAX uses the same inclusive formula as invoice lines. For example, 56.5 at
			// 0.13 gives 6.5.
			if (dataSet.isNull("DDT_VAL")) {
        		// A null DDT_VAL leaves TAX as an assigned null rather than zero.
        		dataSet.setAssignedNull("TAX");
        	} 
			else {
        		dataSet.setBigDecimal("TAX",
        				new BigDecimal(dataSet.getBigDecimal("DDT_VAL").doubleValue() *
        						taxRate.doubleValue() /
        						(1.0 + taxRate.doubleValue())
        				));
        	}
		}
	}
   	
    /**
     * Rejects deduction rows that fail checkDeductLine, both when they are added and when they are
     * updated.
     */
    private class InvoiceDeductDataSetEditListener extends EditAdapter {
        /**
         * A failed check is thrown, so the row is rejected; the control or action that posts
         * reports it.
         */
        public void adding(DataSet dataSet, ReadWriteRow readWriteRow) {
            checkDeductLine();
        }
        
        /**
         * Updates run the same checks. A row that already has a LINE_NUM keeps it.
         */
        public void updating(DataSet dataSet, ReadWriteRow readWriteRow,
                ReadRow readRow) {
            checkDeductLine();
        }
    }
    
    /**
     * Starts a new, empty deduction line.
     */
    private class InvoiceDeductNewAction extends AbstractAction {
        InvoiceDeductNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINE"));
        }
        
        public void actionPerformed(java.awt.event.ActionEvent e) {
            try {
            	// The new row is checked by checkDeductLine only when it is posted, for example by
            	// Generate.
            	deductDataSet.insertRow(false);
            	refreshButtonStates();
            } catch (DataSetException ex) {
                // A failure is handed to any registered DataSetException listeners as an event
                // tied to the deduction table. With none registered it is rethrown.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(deductDataSet, deductTable, ex));
                    return;
                }
                throw ex;
            }
        }
    }
    
    /**
     * Deletes the current deduction line.
     */
    private class InvoiceDeductDeleteAction extends AbstractAction {
        InvoiceDeductDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE_LINE"));
        }
        
        public void actionPerformed(java.awt.event.ActionEvent e) {
        	// The delete and clear actions are enabled only while deduction rows exist, as
        	// refreshButtonStates sets.
        	deductDataSet.deleteRow();
            refreshButtonStates();
        }
    }

    /**
     * Deletes every deduction line at once.
     */
    private class InvoiceDeductClearAction extends AbstractAction {
        InvoiceDeductClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!java.beans.Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLEAR_LINES"));
        }
        
        public void actionPerformed(java.awt.event.ActionEvent e) {
        	// deleteAllRows empties the set, so the deduction total and the bill total change as
        	// soon as refreshButtonStates runs.
        	deductDataSet.deleteAllRows();
            refreshButtonStates();
        }
    }
}
