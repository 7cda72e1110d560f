package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ArticleLendingOrderFrame extends MasterDetailFrame {
    private ConfirmAction s = new ConfirmAction();
	private RedoAction I = new RedoAction();
	private CheckAction ì = new CheckAction();
    private UncheckAction Ė = new UncheckAction();
	private SuspendAction Û = new SuspendAction();
    private ResumeAction Ò = new ResumeAction();
	private AbolishAction á = new AbolishAction();
    private JLabel Í;
	private JLabel i;
    private AloTypeControl Ĳ = new AloTypeControl();
    private Record ï = null;
    private JButton o;
    private JPanel ğ;
    private JdbComboBox Ý;
    private int Đ = -1;
    private String ĭ = "";
    private JdbTextField Ķ;
    private JLabel þ;
    private JLabel e;
    private JdbComboBox û;
    private JLabel z;
    private StorageDataSet d;
    private TdDataSet k;
    private TdDataSet Á;
    private JLabel G;
    private JdbTextField Ö;

    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "DEPT_NUM", "DELIV_WAREH_NUM",  "OPR_NUM", "CHKR_NUM" },
                new ConditionValuePickable() {
            public boolean pick(ConditionItem conditionItem,
                                VariantHolder<Object> vh) {
                String fieldName = conditionItem.name;
                Object fieldValue = null;
                if (fieldName.equals("DEPT_NUM")
                        || fieldName.equals("DELIV_WAREH_NUM")) {
                    RecordSet rs = SysOwnerUnitSelectDialog.select(
                            ArticleLendingOrderFrame.this, (BigDecimal) Consumer.
                            getDefaultConsumer().getEnv("OWNER_ID"),
                            fieldName.equals("DEPT_NUM") ? "DP" : "WH", null, true, true,
                            fieldName.equals("DEPT_NUM") ? "ARTICLE_LENDING_ORDER_VIEW" : null);
                    if (rs != null) {
                        // With several units picked, the condition value is a String array. With
                        // one unit it is a plain String.
                        if (rs.recordCount() > 1) {
                            fieldValue = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[]) fieldValue)[i] = rs.getRecord(i).
                                        getField("UNIT_NUM").getString();
                            }
                        } else {
                            fieldValue = rs.getRecord(0).getField("UNIT_NUM").
                                    getString();
                        }
                    }
                } else if (fieldName.equals("OPR_NUM")
                        || fieldName.equals("CHKR_NUM")) {
                    RecordSet rs = SysOwnerPersonnelSelectDialog.select(
                            ArticleLendingOrderFrame.this, (BigDecimal) Consumer.
                            getDefaultConsumer().getEnv("OWNER_ID"),
                            "US", null, true, true);
                    if (rs != null) {
                        if (rs.recordCount() > 1) {
                            fieldValue = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[]) fieldValue)[i] = rs.getRecord(i).
                                        getField("PRSNL_NUM").getString();
                            }
                        } else {
                            fieldValue = rs.getRecord(0).getField("PRSNL_NUM").
                                    getString();
                        }
                    }
                }
                // vh is left unchanged when nothing was picked. Returning false reports that the
                // pick was abandoned.
                if (fieldValue != null) {
                    vh.value = fieldValue;
                }
                return fieldValue != null;
            }
        });
    }

    protected boolean beforeSave() {
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
			boolean exactingBXI = true;
			// Bit 2 of the row status marks an existing row being edited. For such a row the saved
			// BXI_ENABLED value decides how the detail rows are handled. A new row is always
			// treated as having it on.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow row = new DataRow(masterDataSet);
				masterDataSet.getOriginalRow(masterDataSet, row);
				exactingBXI = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
			}
			// If BXI was already on, reset discards pending detail edits before the merge rebuilds
			// them. If BXI has just been switched on, the old detail rows are deleted instead, so
			// the merge starts from an empty set.
			if (exactingBXI) {
				detailDataSet.reset();
			} else {
				detailDataSet.deleteAllRows();
			}
			// Merges the QTY deltas from k into detailDataSet. Rows are matched on product class,
			// color, spec and edition, and PROD_ID and PROD_CODE are carried over.
			DataSetHelper.mergeTdDeltaToDataSet(k,
					new String[] { "QTY" }, new String[] { "BOX" },
					detailDataSet, new String[] { "PROD_CLS_ID", "COLOR_ID",
							"SPEC_ID", "EDITION" }, new String[] { "PROD_ID",
							"PROD_CODE" }, new String[] { "QTY" });
		}
		return true;
        }
              
    protected void checkPrivileges() throws Exception {
        VariantHolder vh = new VariantHolder();
        // These checks use Global.UNKNOWN_ID, so they are not tied to a unit. The checks for each
        // row go through M instead. The same holder is reused, so it keeps only the last message.
        canView = SysUserPaHelper.validate(null,
                "ARTICLE_LENDING_ORDER_VIEW",
                Global.UNKNOWN_ID, vh);
        canInsert = SysUserPaHelper.validate(null,
                "ARTICLE_LENDING_ORDER_ADD",
                Global.UNKNOWN_ID, vh);
        canModify = SysUserPaHelper.validate(null,
                "ARTICLE_LENDING_ORDER_MODIFY",
                Global.UNKNOWN_ID, vh);
        canDelete = SysUserPaHelper.validate(null,
                "ARTICLE_LENDING_ORDER_DELETE",
                Global.UNKNOWN_ID, vh);
    }
    

    private boolean M(String privilege,
			VariantHolder<String> validateInfo) {
		// ĭ picks which unit the privilege is checked against. DEPARTMENT and WAREHOUSE use one
		// unit each. The combined mode needs both units to pass. Any other value, including the
		// initial empty string, accepts either unit. A null unit id is checked as
		// Global.UNKNOWN_ID.
		if (ĭ.equals("DEPARTMENT")) {
			return SysUserPaHelper.validate(null,
					privilege,
					masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("DEPT_ID"),
					validateInfo);
		} else if (ĭ.equals("WAREHOUSE")) {
			return SysUserPaHelper.validate(null,
					privilege,
					masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
					validateInfo);
		} else if (ĭ.equals("DEPARTMENT AND WAREHOUSE")) {
			// With &&, the warehouse check is skipped once the department check fails, so
			// validateInfo then holds the department result.
			return SysUserPaHelper.validate(null, privilege,
					masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("DEPT_ID"),
					validateInfo)
					&& SysUserPaHelper.validate(
							null,
							privilege,
							masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
							validateInfo);
		} else {
			// With ||, the warehouse check only runs when the department check fails.
			return SysUserPaHelper.validate(null, privilege,
					masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("DEPT_ID"),
					validateInfo)
					|| SysUserPaHelper.validate(
							null,
							privilege,
							masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
							validateInfo);
		}
	}
    
    protected void showStatus() {
        super.showStatus();
        // With no current row and no new row being inserted, there is nothing to act on, so every
        // workflow action is disabled.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            s.setEnabled(false);
            I.setEnabled(false);
            ì.setEnabled(false);
            Ė.setEnabled(false);
            Û.setEnabled(false);
            Ò.setEnabled(false);
            á.setEnabled(false);
        }
    }

    protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
        // Only documents in progress PG that are neither suspended nor cancelled can be edited.
        return progress.equals("PG") && !suspended && !cancelled;
    }

    protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		// Deletion is also allowed after confirmation (CN), but never while suspended or
		// cancelled.
		return (progress.equals("PG") || progress.equals("CN")) && !suspended
				&& !cancelled;
    }

    protected void showRowStatus() {
        // Ĳ is refreshed from the row's ALO_TYPE before its flags are read to mark labels and
        // enable the BXI combo.
        Ĳ.A(masterDataSet.getString("ALO_TYPE"), d);
        þ.setForeground(Ĳ.C ? SystemColor.
                                             activeCaption : null);
        G.setForeground(Ĳ.B ? SystemColor.
                                             activeCaption : null);
        Ý.setEnabled(masterDataSet.isEnableUpdate() &&
                              Ĳ.E);
        boolean enabledBXI = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// Switch away from the BXI tab before disabling it, so the pane is not left showing a
		// disabled tab.
		if (!enabledBXI && detailPane.getSelectedComponent() == ğ) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(detailPane.indexOfComponent(ğ), enabledBXI);
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                "SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
                "CANCELLED"));
        i.setVisible(suspended);
        Í.setVisible(cancelled);
        boolean confirmed = false;
        boolean redone = false;
		boolean checked = false;
		boolean unchecked = false;
        boolean suspended2 = false;
        boolean resumed = false;
        boolean abolished = false;
        VariantHolder<String> validateInfo = new VariantHolder<String>();
        // While the current row has unsaved edits, every workflow action stays disabled because
        // all flags keep their initial false.
        if (!isModified()) {
			if (listTable.getSelectedRowCount() > 1) {
				// Moving through the selected rows changes the current row, which would normally
				// fire events and re-enter this method. Events stay off and masterLoading stays
				// set until the finally block restores the row, the events and the flag.
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int row = masterDataSet.getRow();
				try {
					// With several rows selected, an action is enabled only if every row allows it
					confirmed = true;
					redone = true;
					checked = true;
					unchecked = true;
					suspended2 = true;
					resumed = true;
					abolished = true;
					for (int selectedRow : listTable.getSelectedRows()) {
						masterDataSet.goToRow(selectedRow);
						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));
						confirmed = confirmed
								&& progress.equals("PG") && !suspended
								&& !cancelled
								&& M("ARTICLE_LENDING_ORDER_CONFIRM",
										validateInfo);
						redone = redone
								&& progress.equals("CN") && !suspended
								&& !cancelled
								&& M("ARTICLE_LENDING_ORDER_REDO",
										validateInfo);
                        checked = checked
                                && progress.equals("CN") && !suspended
								&& !cancelled
								&& M("ARTICLE_LENDING_ORDER_CHECK", validateInfo);
                        unchecked = unchecked
                                && progress.equals("CK") && !suspended
								&& !cancelled
								&& M("ARTICLE_LENDING_ORDER_UNCHECK", validateInfo);
                        // Suspension is allowed in every progress state except DD.
                        suspended2 = suspended2
                                && !suspended
								&& !cancelled
								&& !progress.equals("DD")
								&& M("ARTICLE_LENDING_ORDER_SUSPEND",
										validateInfo);
						resumed = resumed
								&& suspended
								&& !cancelled
								&& M("ARTICLE_LENDING_ORDER_RESUME",
										validateInfo);
                        // Abolishing ignores the suspended flag. It only requires that the
                        // document is not cancelled and is in PG, CN or CK.
                        abolished = abolished
                                && !cancelled
                                && (progress.equals("PG") ||
                                    progress.equals("CN") || progress.equals(
                                "CK"))
                                && M("ARTICLE_LENDING_ORDER_ABOLISH", validateInfo);
					}
				} finally {
                    // Restores the cursor first, so that turning events back on reports the row
                    // the user actually has selected.
                    masterDataSet.goToRow(row);
                    masterDataSet.enableDataSetEvents(true);
                    this.masterLoading = masterLoading;
                }
            } else {
				confirmed = progress.equals("PG") && !suspended && !cancelled
						&& M("ARTICLE_LENDING_ORDER_CONFIRM", validateInfo);
				redone = progress.equals("CN") && !suspended && !cancelled
						&& M("ARTICLE_LENDING_ORDER_REDO", validateInfo);
				checked = progress.equals("CN") && !suspended && !cancelled
						&& M("ARTICLE_LENDING_ORDER_CHECK", validateInfo);
				unchecked = progress.equals("CK") && !suspended && !cancelled
						&& M("ARTICLE_LENDING_ORDER_UNCHECK", validateInfo);
				suspended2 = !suspended && !cancelled && !progress.equals("DD")
						&& M("ARTICLE_LENDING_ORDER_SUSPEND", validateInfo);
				resumed = suspended && !cancelled
						&& M("ARTICLE_LENDING_ORDER_RESUME", validateInfo);
                abolished = !cancelled && (progress.equals("PG") ||
                                           progress.equals("CN") ||
                                           progress.equals(
				"CK"))
						&& M("ARTICLE_LENDING_ORDER_ABOLISH", validateInfo);
            }
        }
        // Toggled first so that listeners are always notified
        s.setEnabled(!confirmed);
        s.setEnabled(confirmed);
        I.setEnabled(!redone);
        I.setEnabled(redone);
		ì.setEnabled(!checked);
		ì.setEnabled(checked);
        Ė.setEnabled(!unchecked);
		Ė.setEnabled(unchecked);
        Û.setEnabled(!suspended2);
        Û.setEnabled(suspended2);
        Ò.setEnabled(!resumed);
        Ò.setEnabled(resumed);
        á.setEnabled(!abolished);
        á.setEnabled(abolished);
    }

    protected void showDetailStatus() {
        boolean enabledBXI = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// Detail rows are edited directly only while BXI is off. When it is on, they are rebuilt
		// from the BXI grid on save.
		detailEditables.put(detailDataSet, !enabledBXI);
        super.showDetailStatus();
    }

    protected void initializeFilter(DataSet conditions) {
        if (Đ > 0) {
            Calendar ca = Calendar.getInstance();
            String columnName = "DOC_DATE#TO_DATE";
            if (conditions.hasColumn(columnName) != null) {
                conditions.setDate(columnName,
                                   new Date(ca.getTimeInMillis()));
            }
            columnName = "DOC_DATE#FROM_DATE";
            if (conditions.hasColumn(columnName) != null) {
                // Đ is the length of the default date window in days, counted inclusively. For
                // example, Đ = 7 gives a from date of today minus 6 and a to date of today. A
                // value of 0 or below (the initial -1) leaves both dates untouched.
                ca.add(Calendar.DATE, -(Đ - 1));
                conditions.setDate(columnName,
                                   new Date(ca.getTimeInMillis()));
            }
        }
    }
    
    protected void detailBatch() {
        RecordSet rs;
        if((rs = ProductSelectDialog.select(this, null, true, false ) ) != null){
            // A blank new row with no product is dropped. Any other pending row is posted so the
            // batch starts from a clean state.
            if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }
            // Each selected product becomes its own new row, even if the same product is already
            // in the list.
            for(int i = 0; i < rs.recordCount(); i++){
                //没有避免重复的产品
                ï = rs.getRecord(i);
                    detailDataSet.insertRow(false);
                    detailDataSet.setString( "PROD_CODE", ï.getField("PROD_CODE").getString() );
                    // The extra fill-in through M runs only when the detail table is bound to Á.
                    // Its checked exceptions are rethrown as DataSetException, which carries only
                    // the message.
                    if (detailTable.getDataSet() == Á) {
                        try {
                            M(detailDataSet);
                        } catch (Exception e) {
                            throw new DataSetException(e.getMessage());
                        }
                    }
                // Every batch-added row starts with a quantity of one.
                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                detailDataSet.post();
            }
        }
    }
    
    protected void prepareReport() {
        VariantHolder vh = new VariantHolder();
        // The print is registered under the document type, unit and number. On refusal, the
        // message returned in vh aborts report preparation.
        if (!DocPrintHelper.register("ALO",
                                masterDataSet.getBigDecimal("UNIT_ID"),
                                masterDataSet.getString("ALO_NUM"), vh)) {
            throw new RuntimeException((String) vh.value);
        }
    }

    protected Object buildReportDataSource(String reportFileName) {
        // The detailIndex report property is 1-based: "1" selects detailDataSets.get(0). A value
        // that is not a number throws NumberFormatException.
        return detailDataSets.get(Integer.parseInt(
                ReportBuilder.getProperty("ALO",
                                          reportFileName,
                                          "detailIndex")) - 1);
    }
    
    protected void validateMaster(ReadWriteRow changedMasterRow,
            ReadRow originalMasterRow) throws Exception {
        // The checks run in this order, so only the first missing field is reported and its editor
        // receives focus.
        if (changedMasterRow.getString("ALO_TYPE").length() == 0) {
            throw new ColumnRequiredException(changedMasterRow.getColumn("ALO_TYPE"),
                    û);
        } else if (Ĳ.C
                && changedMasterRow.getString("DELIV_WAREH_NUM").length() == 0) {
            throw new ColumnRequiredException(changedMasterRow.getColumn(
                    "DELIV_WAREH_NUM"), Ķ);
        } else if (Ĳ.B
                   && changedMasterRow.getString("RCV_WAREH_NUM").length() == 0) {
            throw new ColumnRequiredException(changedMasterRow.getColumn(
                    "RCV_WAREH_NUM"), Ö);
        } else if (changedMasterRow.getString("BXI_ENABLED").length() == 0){
            throw new ColumnRequiredException(changedMasterRow.getColumn("BXI_ENABLED"),
                    Ý);
        }
    }
}
