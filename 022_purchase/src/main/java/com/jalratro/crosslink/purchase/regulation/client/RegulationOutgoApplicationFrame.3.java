package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("unchecked")
public class RegulationOutgoApplicationFrame extends MasterDetailFrame {
    private JPanel basicInfoPanel;
    private JdbComboBox rgaAutoGenCombo;
    private JdbComboBox rgaAutoChkCombo;
    private JdbComboBox roqBndCombo;
    private JdbComboBox riqBndCombo;
    private JdbComboBox riaAutoGenCombo;
    private JdbComboBox riaAutoChkCombo;
    private JLabel codeLabel;
    private JdbTextField delivWarehNumField;
    private JLabel delivWarehLabel;
    private JLabel cancelledLabel;
    private JLabel suspendedLabel;
    private JdbTable bxiTable;
    private JPanel bxiPanel;
    private JdbComboBox bxiEnabledCombo;
    private JdbTextField destUnitNumField;
    private JdbButton actionButton;
    private JdbTextField tranUnitNumField;
    private JdbComboBox roaTypeCombo;
    private StorageDataSet colorDataSet;
    private StorageDataSet roaTypeDataSet;
    private TdDataSet bxiDetailDataSet;
    private boolean bxiUnitFixedBinding = false;
    private boolean bxiUnitVariableBinding = false;
    private boolean autoCalc = true;
    private String assortedStockUnitUnbinding = null;
    private int dateRangeDays = -1;
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private RoaTypeControl roaTypeControl = new RoaTypeControl();
    private boolean changed = false;
    private Record productRecord = null;

    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private JLabel footerLabel;
    private JdbTextField tranWarehNumField;

    /**
     * 重写showRowStatus方法，更新主行状态
     */
    @Override
    protected void showRowStatus() {
        // When a master field is being edited, the type flags from the last load are kept, so
        // edits in progress don't reload them from ROA_NUM.
        if (!changed) {
            roaTypeControl.loadRoaType(masterDataSet.getString("ROA_NUM"), roaTypeDataSet);
        }
        footerLabel.setForeground(roaTypeControl.tranWarehReqd ? SystemColor.activeCaption : null);
        delivWarehLabel.setForeground(roaTypeControl.delivWarehReqd ? SystemColor.activeCaption : null);
        codeLabel.setForeground(roaTypeControl.rcvWarehReqd ? SystemColor.activeCaption : null);
        bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && roaTypeControl.bxiEnabledAlt);
        boolean enableBxi = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        // Leave the box tab before disabling it, so the selected tab is never a disabled one.
        if (!enableBxi && detailPane.getSelectedComponent() == bxiPanel) {
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), enableBxi);
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        boolean checked = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
        suspendedLabel.setVisible(suspended);
        cancelledLabel.setVisible(cancelled);
        
        boolean enableConfirm = false;
        boolean enableRedo = false;
        boolean enableCheck = false;
        boolean enableUncheck = false;
        boolean enableSuspend = false;
        boolean enableResume = false;
        boolean enableAbolish = false;
        VariantHolder message = new VariantHolder();
        // With unsaved edits every action stays disabled; the flags all start false above.
        if (!isModified()) {
            if (listTable.getSelectedRowCount() > 1) {
                // An action is enabled only if it applies to every selected row
                boolean oldMasterLoading = masterLoading;
            	// Navigating the master rows to read their status must not look like a user move,
            	// so loading is flagged and dataset events are off until the finally block.
            	masterLoading = true;
            	masterDataSet.enableDataSetEvents(false);
            	// This row and the loading state are put back in the finally block even if a row
            	// read throws, so the user's current row is unchanged.
            	int oldrow = masterDataSet.getRow();
            	try {
	            	int[] oldRows = listTable.getSelectedRows();
	            	enableConfirm = true;
	            	enableRedo = true;
	            	enableCheck = true;
	            	enableUncheck = true;
	            	enableSuspend = true;
	            	enableResume = true;
	            	enableAbolish = true;
		            for (int row : oldRows) {
		            	masterDataSet.goToRow(row);
						String progressr = masterDataSet.getString("PROGRESS");
						boolean suspendedr = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						boolean cancelledr = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
						boolean checkedr = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
						// Each flag is ANDed across rows. Once it is false, && skips the privilege
						// check for the remaining rows.
						enableConfirm = enableConfirm && progressr.equals("PG") && !suspendedr && !cancelledr && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_CONFIRM", message);
		                enableRedo = enableRedo && (progressr.equals("CN")) && !suspendedr && !cancelledr && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_REDO", message);
						enableCheck = enableCheck && (progressr.equals("CN") || progressr.equals("CI")) && !checkedr && !suspendedr && !cancelledr && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_CHECK", message);
		                enableUncheck = enableUncheck && (progressr.equals("CI") || progressr.equals("CK")) && checkedr && !suspendedr && !cancelledr && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_UNCHECK", message);
		                enableSuspend = enableSuspend && !suspendedr && !cancelledr && !progressr.equals("CL") && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_SUSPEND", message);
		                enableResume = enableResume && suspendedr && !cancelledr && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_RESUME", message);
						enableAbolish = enableAbolish && !suspendedr && !cancelledr && (progressr.equals("PG") || progressr.equals("CN")) && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_ABOLISH", message);
		            }
            	} finally {
					masterDataSet.goToRow(oldrow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = oldMasterLoading;
				}
            } else {
        		// Single-row rules match the multi-row loop: confirm from PG, redo from CN, check
        		// from CN or CI when unchecked, uncheck from CI or CK when checked. Suspend works
        		// anywhere but CL, resume only when suspended, and abolish from PG or CN. A
        		// suspended or cancelled document allows only resume, and resume never applies to
        		// a cancelled one.
        		enableConfirm = progress.equals("PG") && !suspended && !cancelled && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_CONFIRM", message);
                enableRedo = progress.equals("CN") && !suspended && !cancelled && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_REDO", message);
        		enableCheck = (progress.equals("CN") || progress.equals("CI")) && !checked && !suspended && !cancelled && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_CHECK", message);
                enableUncheck = (progress.equals("CI") || progress.equals("CK")) && checked && !suspended && !cancelled && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_UNCHECK", message);
                enableSuspend = !suspended && !cancelled && !progress.equals("CL") && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_SUSPEND", message);
                enableResume = suspended && !cancelled && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_RESUME", message);
        		enableAbolish = !suspended && !cancelled && (progress.equals("PG") || progress.equals("CN")) && checkSrcUnitPrivilege("REGULATION_OUTGO_APPLICATION_ABOLISH", message);
            }
        }
        // Each action is toggled first so that a property change is always fired
        confirmAction.setEnabled(!enableConfirm);
    	// The opposite value was set just before, so listeners are always notified even when the
    	// state is unchanged.
    	confirmAction.setEnabled(enableConfirm);
        redoAction.setEnabled(!enableRedo);
    	redoAction.setEnabled(enableRedo);
		checkAction.setEnabled(!enableCheck);
		checkAction.setEnabled(enableCheck);
        uncheckAction.setEnabled(!enableUncheck);
        uncheckAction.setEnabled(enableUncheck);
        suspendAction.setEnabled(!enableSuspend);
    	suspendAction.setEnabled(enableSuspend);
        resumeAction.setEnabled(!enableResume);
    	resumeAction.setEnabled(enableResume);
		abolishAction.setEnabled(!enableAbolish);
		abolishAction.setEnabled(enableAbolish);
    }

    /**
     * Only a positive dateRangeDays presets the date filter; the default -1 leaves it untouched.
     */
    protected void initializeFilter(DataSet fac) {
        if (dateRangeDays > 0) {
            Calendar fromDate = Calendar.getInstance();
            String filterID = "DOC_DATE#TO_DATE";
            if (fac.hasColumn(filterID) != null) {
                fac.setDate(filterID, new Date(fromDate
                    .getTimeInMillis()));
            }
            filterID = "DOC_DATE#FROM_DATE";
            if (fac.hasColumn(filterID) != null) {
                // The range includes today, so it goes back dateRangeDays - 1 days. For example, 7
                // gives today minus 6 through today. The date is moved only when the FROM column
                // exists, after TO has already used today.
                fromDate.add(Calendar.DATE, -(dateRangeDays - 1));
                fac.setDate(filterID, new Date(fromDate
                    .getTimeInMillis()));
            }
        }
    }
    
    /**
     * Adds one detail row with QTY 1 for each picked product; a cancelled dialog (null) changes
     * nothing.
     */
    protected void detailBatch() {
        RecordSet rs;
        rs = ProductSelectDialog.select(this, null, true, false);
        if (rs != null) {
            // A new row with no product yet is dropped instead of posted, so it does not fail the
            // PROD_CODE check.
            if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }
            for (int index = 0; index < rs.recordCount(); index++) {
            	// The loop leaves productRecord holding the last picked product.
            	productRecord = rs.getRecord(index);
            	detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                detailDataSet.post();
            }
        }
    }
    
    protected void prepareReport() {
        VariantHolder out_message = new VariantHolder();
        if (!DocPrintHelper.register("ROA", masterDataSet
            .getBigDecimal("UNIT_ID"), masterDataSet.getString("ROA_NUM"),
            out_message)) {
            throw new RuntimeException((String) out_message.value);
        }
    }
    
    protected Object buildReportDataSource(String rptName){
    	// The report's detailIndex property is 1-based, so 1 selects detailDataSets entry 0.
    	String detailDataSetIndex=ReportBuilder.getProperty("ROA", rptName, "detailIndex");
    	return detailDataSets.get(Integer.parseInt(detailDataSetIndex)-1);
    }
    
    protected void validateMaster(ReadWriteRow master, ReadRow oldMaster)
        throws Exception {
        // ROA_TYPE and the auto-generation, auto-check and binding flags are checked by length
        // alone; the unit numbers are also trimmed, so blanks fail.
        if (master.getString("ROA_TYPE").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "ROA_TYPE"), roaTypeCombo);
        }
        if (master.getString("TRAN_UNIT_NUM").trim().length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "TRAN_UNIT_NUM"), tranUnitNumField);
        }
        if (master.getString("DEST_UNIT_NUM").trim().length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "DEST_UNIT_NUM"), destUnitNumField);
        }
        if (master.getString("RGA_AUTO_GEN").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "RGA_AUTO_GEN"), rgaAutoGenCombo);
        }
        if (master.getString("RIA_AUTO_GEN").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "RIA_AUTO_GEN"), riaAutoGenCombo);
        }
        if (master.getString("RGA_AUTO_CHK").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "RGA_AUTO_CHK"), rgaAutoChkCombo);
        }
        if (master.getString("RIA_AUTO_CHK").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "RIA_AUTO_CHK"), riaAutoChkCombo);
        }
        if (master.getString("ROQ_BND").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "ROQ_BND"), roqBndCombo);
        }
        if (master.getString("RIQ_BND").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "RIQ_BND"), riqBndCombo);
        }
        if (master.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(master.getColumn(
                    "BXI_ENABLED"), bxiEnabledCombo);
        }
        // Which warehouses are required depends on the flags set when the document type was
        // loaded. The basic info tab is shown first so the field the exception points at is
        // visible.
        if (roaTypeControl.tranWarehReqd && master.getString("TRAN_WAREH_NUM").trim().length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(master.getColumn(
                    "TRAN_WAREH_NUM"), tranWarehNumField);
        }
        
        if (roaTypeControl.delivWarehReqd && master.getString("DELIV_WAREH_NUM").trim().length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(master.getColumn(
                    "DELIV_WAREH_NUM"), delivWarehNumField);
        }
        
        if (roaTypeControl.rcvWarehReqd && master.getString("RCV_WAREH_NUM").trim().length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(master.getColumn(
                    "RCV_WAREH_NUM"), delivWarehNumField);
        }
        
    }

    protected void validateDetail(DataSet dataSet, ReadWriteRow detail,
        ReadRow oldDetail) throws Exception {
        if (dataSet == detailDataSet) {
            if (detail.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "PROD_CODE"), detailTable);
            }
            if (detail.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "QTY"), detailTable);
            }

            // A new row always gets MAX_LINE_NUM + 1, even if a line number was copied in. An
            // existing row keeps its number unless it is null.
            if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                detail.setBigDecimal("LINE_NUM", dataSet
                    .getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }
            // ROW_NUM is filled only when null and is not renumbered for new rows.
            if (detail.isNull("ROW_NUM")) {
                detail.setBigDecimal("ROW_NUM", dataSet
                    .getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
            }
        } else if (dataSet == bxiDetailDataSet) {
            if (detail.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "PROD_CLS_CODE"), bxiTable);
            }
            if (detail.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "COLOR_CODE"), bxiTable);
            }
            if (detail.isNull("BOX")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "BOX"), bxiTable);
            }
            // When autoCalc is off, every box row must name its stock unit (SAT_ID).
            if (!autoCalc && detail.isNull("SAT_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "SAT_NUM"), bxiTable);
            }
            String eigenString = detail.getString("EGN_STR");
            // Without a stock unit the eigen string is built from the per-spec quantities. With
            // one, the stored string is used with its owner removed. Either way an empty result is
            // rejected below.
            String bindedEigenString = detail.isNull("SAT_ID") ? SpecHelper
                .calculateEigenString(detail, "SPEC_GRP_ID", "QTY") : SpecHelper.stripEigenStringOwner(detail
                .getString("EGN_STR"));
            if (bindedEigenString.length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(detail.getColumn(
                        "EGN_STR"), bxiTable);
            }
            // UNIT_QTY takes the QTY$SUM total; checkFreeBxi below reads this value.
            detail.setBigDecimal("UNIT_QTY", detail
                .getBigDecimal("QTY$SUM"));
            // Binding is decided only for rows without BLK_SPEC_ID.
            if (detail.isNull("BLK_SPEC_ID")) {
                BigDecimal binding = SpecHelper.getEigenStringOwner(eigenString);
                // An existing owner is kept when the unbinding setting is null or N, or when it is
                // S and the owner differs from this OWNER_ID. Otherwise the row is rebound by the
                // rules below.
                if (binding != null && (assortedStockUnitUnbinding == null ||
                		assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
                		assortedStockUnitUnbinding.equalsIgnoreCase("S") &&
                		binding.compareTo(ownerId) != 0)) {
                	bindedEigenString = SpecHelper
                            .bindEigenStringOwner(bindedEigenString, binding);
                } else if (detail .isNull("SAT_ID")) {
                	SpecHelper.checkFreeBxi(detail.getBigDecimal("UNIT_QTY"));
                	if (bxiUnitVariableBinding) {
                        bindedEigenString = SpecHelper
                            .bindEigenStringOwner(bindedEigenString, masterDataSet
                                .getBigDecimal("TRAN_UNIT_ID"));
                    }
                } else if (bxiUnitFixedBinding) {
                    bindedEigenString = SpecHelper
                        .bindEigenStringOwner(bindedEigenString, masterDataSet
                            .getBigDecimal("TRAN_UNIT_ID"));
                }
                detail.setString("EGN_STR", bindedEigenString);
            }
            if (detail.isNull("BOX")) {
                throw new ColumnRequiredException(detail.getColumn(
                        "BOX"), bxiTable);
            }
            if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                detail.setBigDecimal("LINE_NUM", dataSet
                    .getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }
        }
    }
}
