package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.util.Set;
import javax.swing.JPanel;

public class SalesContractFrame extends MasterDetailFrame {
    private JdbTextField codeField;
    private JdbTextField srcDocNumField2;
    private JdbComboBox srcDocTypeCombo;
    private JdbComboBox splEnabledCombo;
    private JdbComboBox payTermCombo;
    private JdbComboBox mfzEnabledCombo;
    private JdbComboBox gmEnabledCombo;
    private JdbComboBox mfzCombo;
    private JdbComboBox isSpotCombo;
    private JdbComboBox implByInsCombo;
    private JdbComboBox multiImplCombo;
    private JdbComboBox isCmsCombo;
    private JdbComboBox drDiffJgdCombo;
    private JdbComboBox prcSiteCombo;
    private JPanel attrPanel;
    private JdbTable clsTable;
    private JPanel afPanel;
    private JdbTable bxiTable;
    private JPanel bxiPanel;
    private JdbComboBox bxiEnabledCombo;
    private JdbComboBox rqdCtrlCombo;
    private JdbTextField vendeeNumField;
    private JPanel slBrdgModePanel;
    private JdbComboBox slcTypeCombo;
    private JPanel priceCtrlPanel;
    private JdbTextField stUnitNumField;
    private JdbTextField vdrWarehNumField;
    private JdbTextField vdeWarehNumField;
    private JdbComboBox ccCombo;
    private JdbTextField tranUnitNumField;
    private JdbTextField auxField;
    private StorageDataSet clsDataSet;
    private TdDataSet bxiDataSet;
    private Record agreementRecord = null;
    private boolean bindVendeeOnSat = false;
    private boolean bindVendeeOnFree = false;
    private boolean freeProductBxiEnabled = true;
    private String currentKey = null;
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private SlcTypeControl slcTypeControl = new SlcTypeControl();
    private String highlightFields;

    @Override
    protected void validateMaster(ReadWriteRow masterRow,
        ReadRow originalMasterRow
    ) throws Exception {
        if (masterRow.getString("SLC_TYPE").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("SLC_TYPE"),
                this.slcTypeCombo
            );
        }

        // 验证必输字段
        if (masterRow.getString("VENDEE_NUM").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("VENDEE_NUM"),
                this.vendeeNumField
            );
        }
        // For flags with a _DESC column, the error is reported on the description column, which is
        // the one the combo shows.
        if (masterRow.getString("DR_DIFF_JGD").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("DR_DIFF_JGD_DESC"),
                this.drDiffJgdCombo
            );
        }
        if (masterRow.getString("MULTI_IMPL").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("MULTI_IMPL_DESC"),
                this.multiImplCombo
            );
        }
        if (masterRow.getString("IMPL_BY_INS").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("IMPL_BY_INS_DESC"),
                this.implByInsCombo
            );
        }
        if (masterRow.getString("IS_SPOT").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("IS_SPOT_DESC"),
                this.isSpotCombo
            );
        }
        if (masterRow.getString("PS_STL_MTHD").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("PS_STL_MTHD_DESC"),
                this.payTermCombo
            );
        }
        if (masterRow.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("BXI_ENABLED"),
                this.bxiEnabledCombo
            );
        }
        if (masterRow.getString("SPL_ENABLED").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("SPL_ENABLED"),
                this.splEnabledCombo
            );
        }
        if (masterRow.getString("MFZ_ENABLED").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("MFZ_ENABLED"),
                this.mfzEnabledCombo
            );
        }
        // A manufacturing site is required only when MFZ_ENABLED is true. The general empty check
        // for MFZ_ENABLED runs first, so its value is set by this point.
        if (BoolStr.getBoolean(masterRow.getString("MFZ_ENABLED")) && masterRow.isNull("PS_MFZ_SITE")) {
        	throw new ColumnRequiredException(
                    masterRow.getColumn("PS_MFZ_SITE"),
                    this.mfzCombo
            );
        }    
        if (masterRow.getString("GM_ENABLED").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("GM_ENABLED"),
                this.gmEnabledCombo
            );
        }
        if (masterRow.getString("RQD_CTRL").length() == 0) {
            throw new ColumnRequiredException(
                masterRow.getColumn("RQD_CTRL"),
                this.rqdCtrlCombo
            );
        }
        // The source document type and number must be both present or both empty.
        if (masterRow.getString("SRC_DOC_TYPE").length() != 0 &&
            masterRow.getString("SRC_DOC_NUM").length() == 0
        ) {
            throw new ColumnRequiredException(
                masterRow.getColumn("SRC_DOC_NUM"),
                this.srcDocNumField2
            );
        }
        if (masterRow.getString("SRC_DOC_TYPE").length() == 0 &&
            masterRow.getString("SRC_DOC_NUM").length() != 0
        ) {
            throw new ColumnRequiredException(
                masterRow.getColumn("SRC_DOC_TYPE"),
                this.srcDocTypeCombo
            );
        }
        // The tab holding the field is selected before throwing, so the highlighted component is
        // visible.
        if (masterRow.getString("SL_BRDG_MODE").length() == 0) {
            if (this.detailPane.getSelectedComponent() != this.slBrdgModePanel) {
                this.detailPane.setSelectedComponent(this.slBrdgModePanel);
            }
            throw new ColumnRequiredException(
                masterRow.getColumn("SL_BRDG_MODE"),
                this.ccCombo
            );
        }
        if (BoolStr.getBoolean(masterRow.getString("IS_SL_ITMD")) &&
            masterRow.getString("ST_UNIT_NUM").length() == 0
        ) {
            if (this.detailPane.getSelectedComponent() != this.attrPanel) {
                this.detailPane.setSelectedComponent(this.attrPanel);
            }
            throw new ColumnRequiredException(
                masterRow.getColumn("ST_UNIT_NUM"),
                this.stUnitNumField
            );
        }
        // These requirements depend on the current settings in slcTypeControl, not on the row.
        if (this.slcTypeControl.tranUnitRequired && masterRow.getString("TRAN_UNIT_NUM").length() == 0) {
            if (this.detailPane.getSelectedComponent() != this.attrPanel) {
                this.detailPane.setSelectedComponent(this.attrPanel);
            }
            throw new ColumnRequiredException(
                masterRow.getColumn("TRAN_UNIT_NUM"),
                this.tranUnitNumField
            );
        }
        if (this.slcTypeControl.prcSiteRequired && masterRow.getString("PRC_SITE").length() == 0) {
            if (this.detailPane.getSelectedComponent() != this.priceCtrlPanel) {
                this.detailPane.setSelectedComponent(this.priceCtrlPanel);
            }
            throw new ColumnRequiredException(
                masterRow.getColumn("PRC_SITE"),
                this.prcSiteCombo
            );
        }
        if (this.slcTypeControl.isCmsRequired && masterRow.getString("IS_CMS").length() == 0) {
            if (this.detailPane.getSelectedComponent() != this.priceCtrlPanel) {
                this.detailPane.setSelectedComponent(this.priceCtrlPanel);
            }
            throw new ColumnRequiredException(
                masterRow.getColumn("IS_CMS"),
                this.isCmsCombo
            );
        }
        if (this.slcTypeControl.vdrWarehRequired && masterRow.getString("VDR_WAREH_NUM").length() == 0) {
            if (this.detailPane.getSelectedComponent() != this.attrPanel) {
                this.detailPane.setSelectedComponent(this.attrPanel);
            }
            throw new ColumnRequiredException(
                masterRow.getColumn("VDR_WAREH_NUM"),
                this.vdrWarehNumField
            );
        }
        if (this.slcTypeControl.vdeWarehRequired && masterRow.getString("VDE_WAREH_NUM").length() == 0) {
            if (this.detailPane.getSelectedComponent() != this.attrPanel) {
                this.detailPane.setSelectedComponent(this.attrPanel);
            }
            throw new ColumnRequiredException(
                masterRow.getColumn("VDE_WAREH_NUM"),
                this.vdeWarehNumField
            );
        }

        // 验证以分号分隔配置的其他必输字段
        if (this.highlightFields != null && this.highlightFields.length() > 0) {
            for (String columnName : this.highlightFields.split(";")) {
                if (columnName.length() == 0 || this.masterDataSet.hasColumn(columnName) ==
                    null
                ) {
                    continue;
                }
                if (this.masterDataSet.isNull(columnName) ||
                    this.masterDataSet.getColumn(columnName).getDataType() == Variant.
                    STRING &&
                    this.masterDataSet.getString(columnName).trim().equals("")
                ) {
                    Component failingComponent = null;
                    // The bound component is found by column name so its tab can be selected. If
                    // none is found, the exception is thrown with a null component.
                    for (DataSetAware component :
                        (Set<DataSetAware>) (Set) this.masterComponents.keySet()
                    ) {
                        if (component instanceof ColumnAware &&
                            ((ColumnAware) component).getColumnName() != null &&
                            ((ColumnAware) component).getColumnName().equals(
                                columnName
                            ) && component instanceof Component
                        ) {
                            failingComponent = (Component) component;
                            break;
                        }
                    }
                    if (failingComponent != null) {
                        for (Component tabComponent :
                             this.detailPane.getComponents()
                        ) {
                            if (tabComponent instanceof Container &&
                                ((Container) tabComponent).isAncestorOf(
                                    failingComponent)
                            ) {
                                this.detailPane.setSelectedComponent(tabComponent);
                                break;
                            }
                        }
                    }
                    throw new ColumnRequiredException(
                        masterRow.getColumn(columnName),
                        failingComponent
                    );
                }
            }
        }

    }

    @Override
    protected void validateDetail(DataSet dataSet, ReadWriteRow detailRow,
        ReadRow originalDetailRow
    ) throws Exception {
        // The tab the user is on is remembered here. It is restored at the end when a row passes,
        // because some checks below switch tabs even on success.
        Component viewportComponent = this.detailPane.
            getSelectedComponent();

        if (dataSet == this.detailDataSet) {

            if (detailRow.getString("PROD_CODE").length() == 0) {
                if (this.detailPane.getSelectedComponent() !=
                    this.detailPanel) {
                    this.detailPane.setSelectedComponent(this.detailPanel);
                }
                throw new ColumnRequiredException(
                    detailRow.getColumn("PROD_CODE"),
                    this.detailTable
                );
            }
            if (detailRow.isNull("UNIT_PRICE")) {
                if (this.detailPane.getSelectedComponent() !=
                    this.detailPanel) {
                    this.detailPane.setSelectedComponent(this.detailPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn(
                    "UNIT_PRICE"), this.detailTable);
            }
            // A missing RTNA_RATE defaults to 1 and a missing TAX_RATE defaults to 0. These are
            // filled in before validatePrice runs, so it never sees null rates.
            if (detailRow.isNull("RTNA_RATE")) {
                detailRow.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
            }
            if (detailRow.isNull("TAX_RATE")) {
                detailRow.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
            }

            if (detailRow.isNull("QTY")) {
                if (this.detailPane.getSelectedComponent() !=
                    this.detailPanel) {
                    this.detailPane.setSelectedComponent(this.detailPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("QTY"),
                    this.detailTable);
            }

            // LINE_NUM and ROW_NUM are numbered from the data set's MAX_LINE_NUM and MAX_ROW_NUM
            // plus one. For example, a maximum of 7 gives 8.
            if (detailRow.isNull("LINE_NUM")) {
                detailRow.setBigDecimal("LINE_NUM",
                    dataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(
                    1)));
            }
            if (detailRow.isNull("ROW_NUM")) {
                detailRow.setBigDecimal("ROW_NUM",
                    dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.
                    ONE));
            }
            DocChecker.validatePrice(detailRow, null);

        }
        if (dataSet == this.bxiDataSet) {

            if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
                if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
                    this.detailPane.setSelectedComponent(this.bxiPanel);
                }
                throw new ColumnRequiredException(
                    detailRow.getColumn("PROD_CLS_CODE"),
                    this.bxiTable
                );
            }
            // The check uses COLOR_ID, but the error points at COLOR_CODE, the column the user
            // edits.
            if (detailRow.isNull("COLOR_ID")) {
                if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
                    this.detailPane.setSelectedComponent(this.bxiPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn(
                    "COLOR_CODE"), this.bxiTable);
            }
            if (detailRow.isNull("UNIT_PRICE")) {
                if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
                    this.detailPane.setSelectedComponent(this.bxiPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn(
                    "UNIT_PRICE"), this.bxiTable);
            }
            if (detailRow.isNull("DISC_RATE")) {
                if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
                    this.detailPane.setSelectedComponent(this.bxiPanel);
                }
                throw new ColumnRequiredException(
                    detailRow.getColumn("DISC_RATE"),
                    this.bxiTable
                );
            }
            if (detailRow.isNull("RTNA_RATE")) {
                detailRow.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
            }
            if (detailRow.isNull("TAX_RATE")) {
                detailRow.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
            }

            if (detailRow.isNull("BOX")) {
                if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
                    this.detailPane.setSelectedComponent(this.bxiPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("BOX"),
                    this.bxiTable);
            }

            // When free-product boxed entry is off, every boxed row must refer to a gift item. The
            // error points at SAT_NUM, the displayed column, rather than SAT_ID.
            if (! this.freeProductBxiEnabled && detailRow.isNull("SAT_ID")) { /* 非赠品 */
                if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
                    this.detailPane.setSelectedComponent(this.bxiPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn(
                    "SAT_NUM"), this.bxiTable);
            }
            // The eigen string is read before it is recalculated, because its owner is needed
            // below to decide whether that owner is carried over.
            String originalEigenString = detailRow.getString("EGN_STR");

            /* 非赠品按规格计算特征码，赠品去掉特征码的所有者 */
            String eigenString = detailRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(
                    detailRow,
                    "SPEC_GRP_ID", "QTY")
                : SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
            // An empty eigen string means no spec quantity was entered, or a gift row had no
            // string, so the row is rejected.
            if (eigenString.length() == 0) {
                if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
                    this.detailPane.setSelectedComponent(this.bxiPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn(
                    "EGN_STR"), this.bxiTable);
            }

            // UNIT_QTY takes the row's QTY$SUM total, and checkFreeBxi below is applied to that
            // value, so this assignment must come first.
            detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));

            if (detailRow.isNull("BLK_SPEC_ID")) { /* 非搭赠 */
                BigDecimal stringOwnerId = SpecHelper.getEigenStringOwner(
                    originalEigenString);
                // The owner taken from the stored eigen string is kept when the key is null, "N",
                // or "S" with an owner other than the current one. Because && binds tighter than
                // ||, the owner comparison only limits the "S" case.
                if (stringOwnerId != null && (this.currentKey == null ||
                    this.currentKey.equalsIgnoreCase("N") ||
                    this.currentKey.equalsIgnoreCase("S") &&
                    stringOwnerId.compareTo(this.ownerId) != 0)) {
                    eigenString = SpecHelper.bindEigenStringOwner(
                        eigenString, stringOwnerId);
                } else {
                    // Otherwise the string is bound to the vendee only when the matching flag is
                    // set: bindVendeeOnFree for non-gift rows, bindVendeeOnSat for gift rows.
                    if (detailRow.isNull("SAT_ID")) { /* 非赠品 */
                        SpecHelper.checkFreeBxi(detailRow.getBigDecimal(
                            "UNIT_QTY"));
                        if (this.bindVendeeOnFree) {
                            eigenString = SpecHelper.bindEigenStringOwner(
                                eigenString, this.masterDataSet.getBigDecimal("VENDEE_ID"));
                        }
                    } else { /* 赠品 */
                        if (this.bindVendeeOnSat) {
                            eigenString = SpecHelper.bindEigenStringOwner(
                                eigenString, this.masterDataSet.getBigDecimal("VENDEE_ID"));
                        }
                    }
                }
                // The eigen string is written back only for rows without BLK_SPEC_ID. Rows that
                // have one keep their stored EGN_STR.
                detailRow.setString("EGN_STR", eigenString);

            }
            DocChecker.validatePrice(detailRow, null);

        }
        if (dataSet == this.clsDataSet) {
            // The tab switches to afPanel before the check, so a row that passes still changes the
            // view; the restore at the end undoes that.
            if (this.detailPane.getSelectedComponent() != this.afPanel) {
                this.detailPane.setSelectedComponent(this.afPanel);
            }
            if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
                throw new ColumnRequiredException(
                    detailRow.getColumn("PROD_CLS_CODE"),
                    this.clsTable
                );
            }

        }
        // This is reached only when no check threw, so a failing row leaves the tab that holds the
        // bad field on screen.
        if (this.detailPane.getSelectedComponent() != viewportComponent) {
            this.detailPane.setSelectedComponent(viewportComponent);
        }
    }

    @Override
    protected boolean beforeSave() {
        if (BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"))) {
            boolean wasEnabled = true;
            // 主记录已修改时取原值判断
            if ((this.masterDataSet.getStatus() & 2) != 0) {
                DataRow originalMaster = new DataRow(this.masterDataSet);
                this.masterDataSet.getOriginalRow(this.masterDataSet, originalMaster);
                wasEnabled = BoolStr.getBoolean(originalMaster.getString("BXI_ENABLED"));
            }
            // When boxed entry was already on before this edit, the product detail rows are
            // rebuilt from the boxed rows, so unsaved edits to them are first thrown away with
            // reset(). When it was just switched on, every existing detail row is deleted and the
            // boxed rows become the only source.
            if (wasEnabled) {
                this.detailDataSet.reset();
            } else {
                this.detailDataSet.deleteAllRows();
            }
            // Each boxed row's QTY is scaled by BOX and merged into the product detail rows, keyed
            // by class, colour, spec and edition. This must run after the reset or delete above,
            // or the merged quantities would stack on the old rows.
            DataSetHelper.mergeTdDeltaToDataSet(
                this.bxiDataSet, new String[] {"QTY"}, new String[] {"BOX"},
                this.detailDataSet, new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
                new String[] {"PROD_ID", "PROD_CODE"}, new String[] {"QTY"});
        }

        // A deposit is computed only for the CK and CA sites. It is the rate times the detail
        // VAL_SUM, or zero when there is no rate; for example, a rate of 0.1 and a VAL_SUM of 5000
        // give 500.
        if (BoolStr.getBoolean(this.masterDataSet.getString("MFZ_ENABLED")) &&
            (this.masterDataSet.getString("PS_MFZ_SITE").equals("CK") ||
             this.masterDataSet.getString("PS_MFZ_SITE").equals("CA"))) {
            if (this.slcTypeControl.depositRate != null) {
                this.masterDataSet.setBigDecimal("DEPOSIT",
                    this.slcTypeControl.depositRate.multiply(this.detailDataSet.
                    getBigDecimal("VAL_SUM")));
            } else {
                this.masterDataSet.setBigDecimal("DEPOSIT", BigDecimal.ZERO);
            }

        }

        // The guarantee money rate comes from slcTypeControl first, then from the agreement's
        // PS_GM_RATE, and otherwise is zero. agreementRecord must be non-null whenever the first
        // rate is null.
        if (BoolStr.getBoolean(this.masterDataSet.getString("GM_ENABLED"))) {
            if (this.slcTypeControl.guaMonRate != null) {
                this.masterDataSet.setBigDecimal("GUA_MON",
                    this.slcTypeControl.guaMonRate.multiply(this.detailDataSet.
                    getBigDecimal("VAL_SUM")));
            } else if (! this.agreementRecord.getField("PS_GM_RATE").isNull()) {
                this.masterDataSet.setBigDecimal("GUA_MON",
                    this.agreementRecord.getField("PS_GM_RATE").getNumber().
                    multiply(this.detailDataSet.getBigDecimal("VAL_SUM")));
            } else {
                this.masterDataSet.setBigDecimal("GUA_MON", BigDecimal.ZERO);
            }
        }

        return true;
    }

}
