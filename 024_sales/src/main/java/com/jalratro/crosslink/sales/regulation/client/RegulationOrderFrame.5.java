package com.jalratro.crosslink.sales.regulation.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JPanel;

/**
 * <p>
 * Title: 调整单.
 * </p>
 * <p>
 * Description: 调整单.
 * </p>
 */
public class RegulationOrderFrame extends MasterDetailFrame {
    private JPanel basicInfoPanel;
    private JdbComboBox drDiffJgdCombo;
    private JdbComboBox pucAutoChkCombo;
    private JdbComboBox prcAutoChkCombo;
    private JdbTextField delivWarehNumField;
    private JdbTable bxiTable;
    private TableScrollPane tableScrollPane;
    private JPanel bxiPanel;
    private JdbComboBox bxiEnabledCombo;
    private JdbTextField destUnitNumField;
    private JdbTextField srcUnitNumField;
    private JdbComboBox rgoTypeCombo;
    private JdbTextField srcDocNumField;
    private JdbComboBox srcDocTypeCombo;
    private JdbTextField tranWarehNumField;
    private TdDataSet bxiDataSet;
    /**
     * While set, validateMaster skips every check.
     */
    private boolean clearingDetail = false;
    private boolean checking = false;

    // 当保存的散码无<统一解绑>时 , 是否自动绑定业务对象(默认不自动绑定)
    private boolean freeBxiOwnerBind = false;

    /**
     * When false, box rows require SAT_ID.
     */
    private boolean autoCalc = true;

    /**
     * The unbinding mode compared in validateDetail. Null behaves like "N".
     */
    private String assortedStockUnitUnbinding = null;

    /**
     * Read once from the default consumer environment when the frame is built. It is the owner
     * compared against and bound into eigen strings.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    private RgoTypeControl rgoTypeControl = new RgoTypeControl();

    /**
     * Checks run in a fixed order, so the first missing field found is the one reported.
     */
    protected void validateMaster(ReadWriteRow row, ReadRow readRow) throws Exception {
        // /////////////////////////////////////////
        // 基本信息
        // /////////////////////////////////////////

        if (clearingDetail) {
            // Nothing is validated while the detail is being cleared.
            return;
        }

        // Both combo values and trimmed text fields must be non-empty.
        if (row.getString("RGO_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("RGO_TYPE"), rgoTypeCombo);
        }

        if (row.getString("SRC_UNIT_NUM").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("SRC_UNIT_NUM"), srcUnitNumField);
        }

        if (row.getString("DEST_UNIT_NUM").trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DEST_UNIT_NUM"), destUnitNumField);
        }

        if (row.getString("PRC_AUTO_CHK").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PRC_AUTO_CHK"), prcAutoChkCombo);
        }

        if (row.getString("PUC_AUTO_CHK").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PUC_AUTO_CHK"), pucAutoChkCombo);
        }

        if (row.getString("DR_DIFF_JGD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD"), drDiffJgdCombo);
        }

        if (row.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"), bxiEnabledCombo);
        }

        // Which warehouses are required depends on rgoTypeControl. The basic info tab is selected
        // first, so the field named in the error is visible.
        if (rgoTypeControl.tranWarehRequired && row.getString("TRAN_WAREH_NUM").trim().length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(row.getColumn("TRAN_WAREH_NUM"),
                tranWarehNumField);
        }

        if (rgoTypeControl.delivWarehRequired
            && row.getString("DELIV_WAREH_NUM").trim().length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
                delivWarehNumField);
        }

        if (rgoTypeControl.rcvWarehRequired
            && row.getString("RCV_WAREH_NUM").trim().length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"),
                delivWarehNumField);
        }

        // Source and destination units must differ.
        if (row.getBigDecimal("SRC_UNIT_ID").equals(row.getBigDecimal("DEST_UNIT_ID"))) {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                new Object[] {
                    DataModel.getDefault().getCaption("DEST_UNIT"),
                    DataModel.getDefault().getCaption("SRC_UNIT")
                }));
        }
        
        if (!clearingDetail) {
            // Source document type and number must be either both filled or both empty. The error
            // names whichever one is missing.
            if (row.getString("SRC_DOC_TYPE").length() != 0
                    && row.getString("SRC_DOC_NUM").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("SRC_DOC_NUM"), srcDocNumField);
            } else if (row.getString("SRC_DOC_TYPE").length() == 0 && row.getString("SRC_DOC_NUM").length() != 0) {
                throw new ColumnRequiredException(row.getColumn("SRC_DOC_TYPE"), srcDocTypeCombo);
            }
        }
    }

    /**
     * Detail rows and box rows are validated separately, chosen by the data set's identity. Each
     * failure first switches to that row's tab so the table cell named in the error is visible.
     */
    protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow readRow)
        throws Exception {
        // Required fields are checked in this order, and only the first missing one is reported.
        if (dataSet == detailDataSet) {
            if (row.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PROD_CODE"), detailTable);
            } else if (row.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
            } else if (row.isNull("PU_UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PU_UNIT_PRICE"), detailTable);
            } else if (row.isNull("PU_DISC_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PU_DISC_RATE"), detailTable);
            } else if (row.isNull("PU_FNL_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PU_FNL_PRICE"), detailTable);
            } else if (row.isNull("PU_TAX_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PU_TAX_RATE"), detailTable);
            } else if (row.isNull("SL_UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_UNIT_PRICE"), detailTable);
            } else if (row.isNull("SL_DISC_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_DISC_RATE"), detailTable);
            } else if (row.isNull("SL_FNL_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_FNL_PRICE"), detailTable);
            } else if (row.isNull("SL_TAX_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_TAX_RATE"), detailTable);
            } else if (row.isNull("SL_RTNA_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_RTNA_RATE"), detailTable);
            } else if (row.isNull("SL_TAX")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_TAX"), detailTable);
            }
            // A new row is always renumbered, even if LINE_NUM is already set. The number is the
            // data set's MAX_LINE_NUM plus one, so 7 gives 8.
            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(
                    BigDecimal.ONE));
            }
            // ROW_NUM is filled only when null, so an existing row keeps its number.
            if (row.isNull("ROW_NUM")) {
                row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM").add(
                    BigDecimal.ONE));
            }
        } else if (dataSet == bxiDataSet) {
            // Box rows need product class, colour, box and all price, rate, value and tax fields
            // before the eigen string is built.
            if (row.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), bxiTable);
            } else if (row.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), bxiTable);
            } else if (row.isNull("BOX")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("BOX"), bxiTable);
            } else if (row.isNull("PU_UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PU_UNIT_PRICE"), bxiTable);
            } else if (row.isNull("PU_DISC_RATE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PU_DISC_RATE"), bxiTable);
            } else if (row.isNull("PU_FNL_PRICE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PU_FNL_PRICE"), bxiTable);
            } else if (row.isNull("PU_TAX_RATE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PU_TAX_RATE"), bxiTable);
            } else if (row.isNull("PU_MK_UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row
                    .getColumn("PU_MK_UNIT_PRICE"), bxiTable);
            } else if (row.isNull("SL_UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_UNIT_PRICE"), bxiTable);
            } else if (row.isNull("SL_DISC_RATE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_DISC_RATE"), bxiTable);
            } else if (row.isNull("SL_FNL_PRICE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_FNL_PRICE"), bxiTable);
            } else if (row.isNull("SL_TAX_RATE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_TAX_RATE"), bxiTable);
            } else if (row.isNull("SL_RTNA_RATE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_RTNA_RATE"), bxiTable);
            } else if (row.isNull("PU_VAL")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PU_VAL"), bxiTable);
            } else if (row.isNull("PU_TAX")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PU_TAX"), bxiTable);
            } else if (row.isNull("SL_VAL")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_VAL"), bxiTable);
            } else if (row.isNull("SL_TAX")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SL_TAX"), bxiTable);
            }            
            // When autoCalc is off, each row must name a SAT. The error points at SAT_NUM, the
            // column the user edits, rather than at SAT_ID.
            if (!autoCalc && row.isNull("SAT_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SAT_NUM"), bxiTable);
            }
            
            // Keep the string as it was before stripping. The previous owner is read from it
            // below, after the stripped form has replaced the working value.
            String oldEigenStr = row.getString("EGN_STR");
            // Rows without SAT_ID get their eigen string computed from the spec group and the
            // per-spec QTY. Rows with SAT_ID reuse the stored string with its owner removed.
            String stripedEigenStr = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(row,"SPEC_GRP_ID","QTY") : SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
                
            // An empty eigen string means no quantities were given, so the row is rejected on
            // EGN_STR.
            if (stripedEigenStr.length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("EGN_STR"), bxiTable);
            }
            
            // UNIT_QTY must be filled before the free-row check below, which reads it.
            row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

            // Rows are checked against the source document only when the master names one.
            if (!masterDataSet.isNull("SRC_DOC_NUM")) {
                validateBxiInDoc(
                    row.getString("PROD_CLS_CODE"),
                    row.getBigDecimal("COLOR_ID"),
                    row.getString("EDITION"),
                    stripedEigenStr
                );
            }
            // Owner binding is applied only when BLK_SPEC_ID is null. Otherwise EGN_STR is left
            // exactly as stored.
            if (row.isNull("BLK_SPEC_ID")) {
                BigDecimal newlyEigenStrOwner = SpecHelper.getEigenStringOwner(oldEigenStr);                
                // The row keeps its previous owner when the old string carried one and the
                // unbinding mode is unset, "N", or "S" with an owner other than the current
                // ownerId. In every other case the owner is decided in the else branch.
                if (newlyEigenStrOwner != null &&
                    (assortedStockUnitUnbinding == null || 
                    assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
                    (assortedStockUnitUnbinding.equalsIgnoreCase("S")&& newlyEigenStrOwner.compareTo(ownerId)!=0)
                    )
                ) {
                        String newEigenStr = SpecHelper.bindEigenStringOwner(stripedEigenStr, newlyEigenStrOwner);
                        stripedEigenStr = newEigenStr;

                } else {
                    // Without SAT_ID the row must first pass checkFreeBxi on its UNIT_QTY. It is
                    // then bound to the current owner only if freeBxiOwnerBind is set.
                    if (row.isNull("SAT_ID")) {
                        SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));                      
                    
                        if (freeBxiOwnerBind) {
                            String newEigenStr = SpecHelper.bindEigenStringOwner(stripedEigenStr,
                                    ownerId);
                            stripedEigenStr = newEigenStr;
                        }
                    } else {
                        
                        // With SAT_ID, the row is bound to the current owner only while checking
                        // is set. Otherwise it is saved without an owner.
                        if (checking) {
                            String newEigenStr = SpecHelper.bindEigenStringOwner(stripedEigenStr, ownerId);
                            stripedEigenStr = newEigenStr; 
                        }
                    }
                }                                
                // The stripped string, or the rebound one, replaces the stored EGN_STR.
                row.setString("EGN_STR", stripedEigenStr);
            }

            if (row.isNull("BOX")) {
                throw new ColumnRequiredException(row.getColumn("BOX"), bxiTable);
            }
            // Box rows use the same LINE_NUM numbering rule as detail rows.
            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(
                    BigDecimal.ONE));
            }

        }
    }

    // Name of the column being recalculated; guards against re-entrant updates
    private String statusCode = null;

    private void syncPriceFields(Column column) {
        // Re-entry guard. Writing a price column below can fire this method again for that column,
        // and a nested call would recompute the field that started the change. While statusCode is
        // set, nested calls return at once. The finally block clears it even if a setter throws,
        // so later edits are not silently ignored.
        if (statusCode != null) {
            return;
        }
        // Only the column the user edited decides which branch runs. The fields this method writes
        // are handled by the guard and never start their own branch.
        statusCode = column.getColumnName();
        try {
            DataSet dataSet = column.getDataSet();
            // A change to the unit price or the discount rate recomputes the final price as unit
            // times rate. For example, 100 × 0.8 gives 80. If either input is null, the final
            // price is set to assigned null rather than left stale.
            if (statusCode.equals("PU_UNIT_PRICE")
                    || statusCode.equals("PU_DISC_RATE")) {
                if (dataSet.isNull("PU_UNIT_PRICE")
                        || dataSet.isNull("PU_DISC_RATE")) {
                    dataSet.setAssignedNull("PU_FNL_PRICE");
                } else {
                    dataSet
                            .setBigDecimal("PU_FNL_PRICE", new BigDecimal(dataSet
                                    .getBigDecimal("PU_UNIT_PRICE").doubleValue()
                                    * dataSet.getBigDecimal("PU_DISC_RATE")
                                            .doubleValue()));
                }
            }
            // A change to the final price works backwards. If it is null, both inputs are nulled.
            // If the unit price is null or 0, the unit price takes the final price and the rate
            // becomes 1, which also avoids dividing by zero; for example, 80 gives unit 80 and
            // rate 1. Otherwise only the rate is recomputed, so 60 / 100 gives 0.6, and the unit
            // price is kept.
            if (statusCode.equals("PU_FNL_PRICE")) {
                if (dataSet.isNull("PU_FNL_PRICE")) {
                    dataSet.setAssignedNull("PU_UNIT_PRICE");
                    dataSet.setAssignedNull("PU_DISC_RATE");
                } else if (dataSet.isNull("PU_UNIT_PRICE")
                        || dataSet.getBigDecimal("PU_UNIT_PRICE").doubleValue() == 0.0) {
                    dataSet.setBigDecimal("PU_UNIT_PRICE", dataSet
                            .getBigDecimal("PU_FNL_PRICE"));
                    dataSet.setBigDecimal("PU_DISC_RATE", new BigDecimal(1));
                } else {
                    dataSet.setBigDecimal("PU_DISC_RATE", new BigDecimal(dataSet
                            .getBigDecimal("PU_FNL_PRICE").doubleValue()
                            / dataSet.getBigDecimal("PU_UNIT_PRICE").doubleValue()));
                }
            }
            // The sales side follows the same rules as the purchase side, using the SL_ columns.
            if (statusCode.equals("SL_UNIT_PRICE")
                    || statusCode.equals("SL_DISC_RATE")) {
                if (dataSet.isNull("SL_UNIT_PRICE")
                        || dataSet.isNull("SL_DISC_RATE")) {
                    dataSet.setAssignedNull("SL_FNL_PRICE");
                } else {
                    dataSet
                            .setBigDecimal("SL_FNL_PRICE", new BigDecimal(dataSet
                                    .getBigDecimal("SL_UNIT_PRICE").doubleValue()
                                    * dataSet.getBigDecimal("SL_DISC_RATE")
                                            .doubleValue()));
                }
            }
            // Same reverse rule as PU_FNL_PRICE. A unit price of 0 is replaced by the final price,
            // with a rate of 1.
            if (statusCode.equals("SL_FNL_PRICE")) {
                if (dataSet.isNull("SL_FNL_PRICE")) {
                    dataSet.setAssignedNull("SL_UNIT_PRICE");
                    dataSet.setAssignedNull("SL_DISC_RATE");
                } else if (dataSet.isNull("SL_UNIT_PRICE")
                        || dataSet.getBigDecimal("SL_UNIT_PRICE").doubleValue() == 0.0) {
                    dataSet.setBigDecimal("SL_UNIT_PRICE", dataSet
                            .getBigDecimal("SL_FNL_PRICE"));
                    dataSet.setBigDecimal("SL_DISC_RATE", new BigDecimal(1));
                } else {
                    dataSet.setBigDecimal("SL_DISC_RATE", new BigDecimal(dataSet
                            .getBigDecimal("SL_FNL_PRICE").doubleValue()
                            / dataSet.getBigDecimal("SL_UNIT_PRICE").doubleValue()));
                }
            }
        } finally {
            statusCode = null;
        }
    }
}
