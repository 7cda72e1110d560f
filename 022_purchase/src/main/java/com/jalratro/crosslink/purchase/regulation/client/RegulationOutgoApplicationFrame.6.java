package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class RegulationOutgoApplicationFrame extends MasterDetailFrame {

	private JPanel detailPanel;
	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JPanel bxiPanel;
	private JdbTable bxiTable;
	private TableScrollPane bxiTableScrollPane;
	private JdbLabel bxiLabel;
	private JdbButton bxiButton;
	private StorageDataSet bxiDataSet;
	private StorageDataSet bxiSourceDataSet;
	private TdDataSet bxiDetailDataSet;
	private JCheckBox bxiAssisCheckBox;
	private ProductBxiInputPanel bxiInputPanel;

    protected boolean beforeSave() {
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
        	boolean disabled = true;
        	// Status bit 2 is tested before reading the original row, so that the original
        	// BXI_ENABLED value is consulted only when that bit is set; otherwise the flag stays
        	// true.
        	if ((masterDataSet.getStatus() & 2) != 0) {
        		DataRow  row = new DataRow(masterDataSet);
        		masterDataSet.getOriginalRow(masterDataSet, row);
        		disabled = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
        	}
        	// When the original row also had BXI_ENABLED set, the detail edits are reset before
        	// the box delta is merged in; otherwise all detail rows are deleted and the merge
        	// rebuilds them from the box detail.
        	if(disabled) {
        		detailDataSet.reset();
        	} else {
        		detailDataSet.deleteAllRows();
        	}       
            // Box rows are merged into the detail set keyed by class, color, spec and edition,
            // with QTY multiplied by BOX; this has to run after the reset or delete above, or the
            // merged rows would be lost.
            DataSetHelper.mergeTdDeltaToDataSet(bxiDetailDataSet,
                    new String[]{"QTY"}, new String[]{"BOX"}, detailDataSet,
                    new String[]{"PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
                    "EDITION"},
                    new String[]{"PROD_ID", "PROD_CODE"},
                    new String[]{"QTY"});
        }
        return true;
    }
    
    @Override
    protected void afterNavigate() {
    	super.afterNavigate();
    	// The unit scope is refreshed only when one of the input panels is visible.
    	if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
    		updateUnitScope();
    	}
    }
    
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(
                conditionItems,
                new String[] {"TRAN_UNIT_NUM", "TRAN_WAREH_NUM", "DEST_UNIT_NUM",
                "RCV_WAREH_NUM", "OPR_CODE", "CHKR_NUM"},
                new ConditionValuePickable() {
                    public boolean pick(ConditionItem conditionItem,
                            VariantHolder<Object> retValue) {
                        Object value = null;
                        RecordSet rs = null;
                        int tsz;

                        String name = conditionItem.name;
                        if (name.equals("TRAN_UNIT_NUM") || //$NON-NLS-1$
                                name.equals("TRAN_WAREH_NUM") || //$NON-NLS-1$
                                name.equals("RCV_WAREH_NUM") || //$NON-NLS-1$
                                name.equals("DEST_UNIT_NUM")) { //$NON-NLS-1$
                            // Transfer units are limited to type "VE", warehouses to "WH", and the
                            // destination unit to no type.
                            String unitType = "VE"; //$NON-NLS-1$
                            if (name.equals("TRAN_WAREH_NUM") //$NON-NLS-1$
                            		|| name.equals("RCV_WAREH_NUM")) { //$NON-NLS-1$
                                unitType = "WH"; //$NON-NLS-1$
                            } else if (name.equals("DEST_UNIT_NUM")) { //$NON-NLS-1$
                                unitType = null;
                            }
                            if ((rs = SysOwnerUnitSelectDialog.select(
                            		RegulationOutgoApplicationFrame.this,
                                    ownerId, unitType, null, true, true)) != null) {
                                // Several picked units are returned as a String array and a single
                                // one as a String. When the dialog returns null, value stays null
                                // and pick reports false.
                                if ((tsz = rs.recordCount()) > 1) {
                                    String[] values = new String[tsz];
                                    for (int i = 0; i < tsz; i++) {
                                        values[i] = rs.getRecord(i)
                                                .getField("UNIT_NUM").
                                                getString();
                                    }
                                    value = values;
                                } else {
                                    value = rs.getRecord(0)
                                            .getField("UNIT_NUM").
                                            getString();
                                }
                            }
                        } else if ((name.equals("OPR_CODE") || name.equals("CHKR_NUM")) //$NON-NLS-1$ //$NON-NLS-2$
                        		&& (rs = SysOwnerPersonnelSelectDialog.
                                        select(
                                                RegulationOutgoApplicationFrame.this,
                                                ownerId, "US", null, true,
                                                true)) != null) {
                            if ((tsz = rs.recordCount()) > 1) {
                                String[] values = new String[tsz];
                                for (int i = 0; i < tsz; i++) {
                                    // OPR_CODE takes the personnel code, while CHKR_NUM takes the
                                    // personnel number.
                                    values[i] = rs.getRecord(i).getField(name
                                            .equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString(); //$NON-NLS-1$ //$NON-NLS-2$
                                }
                                value = values;
                            } else {
                                value = rs.getRecord(0).getField(name
                                        .equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString(); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                        if (value != null) {
                            retValue.value = value;
                        }
                        return value != null ? true : false;
                    }
                });
    }
    
    private boolean allowNegativeBox = false;
	private boolean autoCheck = true;
	private BigDecimal ownerId = (BigDecimal) Consumer
			.getDefaultConsumer().getEnv("OWNER_ID"); //$NON-NLS-1$
	private Record specRecord = null;
	private Record batchRecord = null;

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// yes/no question; anything but "yes" cancels
			if (JOptionPane.showConfirmDialog(
					RegulationOutgoApplicationFrame.this, MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_ABOLISH_OBJECT_PROMPT"), //$NON-NLS-1$
							DataModel.getDefault().getCaption("RIA")), //$NON-NLS-1$
					getTitle(), 0,
					3) != 0) {
				return; //user canceled
			} else {
				runWorkerAction(abolishAction);
			}
		}
	}
	private AbolishAction abolishAction = new AbolishAction();

	private class BxiAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent arg0) {
        	// The input panel follows the check box; the unit scope is refreshed only when the
        	// panel is shown.
        	bxiInputPanel.setVisible(bxiAssisCheckBox.isSelected());
            if(bxiInputPanel.isVisible()) {
            	updateUnitScope();
            }
        }
	}
	
	private class BxiBatchAction extends AbstractAction {
		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), //$NON-NLS-1$
					null);

			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON,
						new ImageIcon(
								getClass().
								getClassLoader().
								getResource(
										"com/jalratro/workbench/resources/buttons/batchDetail.png"))); //$NON-NLS-1$
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINES")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {

			HashMap conditions = new HashMap();
			conditions.put("BULK_BXI_ENABLED", autoCheck); //$NON-NLS-1$
			RecordSet result;
			if ((result = ProductBxiSelectDialog
					.select(RegulationOutgoApplicationFrame.this, null,
							conditions, true, false)) != null) {

				// an empty new row being edited is discarded, any other edit is posted
				if (bxiDetailDataSet.isEditingNewRow() && (bxiDetailDataSet.isNull("PROD_CLS_ID"))) { //$NON-NLS-1$
					bxiDetailDataSet.cancel();
				} else {
					bxiDetailDataSet.post();
				}
				bxiDetailDataSet.last();
				String prodClsCode = null;
				BigDecimal colorId = null;
				String edition = null;
				String egnStr = null;
				String satNum = null;
				String blkSpecNum = null;

				for (int i = 0; i < result.recordCount(); i++) {
					batchRecord = result.getRecord(i);
					prodClsCode = batchRecord.getField("PROD_CLS_CODE") //$NON-NLS-1$
							.getString();
					colorId = batchRecord.getField("COLOR_ID").getNumber(); //$NON-NLS-1$
					edition = batchRecord.getField("EDITION").getString(); //$NON-NLS-1$

					egnStr = batchRecord.getField("EGN_STR").getString(); //$NON-NLS-1$
					satNum = batchRecord.getField("SAT_NUM").getString(); //$NON-NLS-1$
					blkSpecNum = batchRecord.getField("BLK_SPEC_NUM").getString(); //$NON-NLS-1$

					bxiDetailDataSet.insertRow(false);
					batchRecord = result.getRecord(i);
					bxiDetailDataSet.setString("PROD_CLS_CODE", prodClsCode); //$NON-NLS-1$
					
					bxiDetailDataSet.setBigDecimal("COLOR_ID", colorId); //$NON-NLS-1$
					bxiDetailDataSet.setString("EDITION", edition); //$NON-NLS-1$
					
					bxiDetailDataSet.setString("EGN_STR", egnStr); //$NON-NLS-1$
					// For each picked line, a SAT number takes precedence over a spec number; only
					// when both are empty is QTY filled straight from the eigen string. Each new
					// line starts with one box.
					if (satNum.length() > 0) {
						bxiDetailDataSet.setString("SAT_NUM", satNum); //$NON-NLS-1$						
					} else if (blkSpecNum.length() > 0) {
						bxiDetailDataSet.setString("BLK_SPEC_NUM", blkSpecNum); //$NON-NLS-1$
					} else {
						SpecHelper.fillInEigenString(egnStr, bxiDetailDataSet,
								"QTY", true); //$NON-NLS-1$					
					}
					
					bxiDetailDataSet.setBigDecimal("BOX", BigDecimal.ONE); //$NON-NLS-1$
					bxiDetailDataSet.post();
				}
			}
		}
	}

	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), //$NON-NLS-1$
					null);

			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON,
						new ImageIcon(
								getClass().
								getClassLoader().
								getResource(
										"com/jalratro/workbench/resources/buttons/clearDetail.png"))); //$NON-NLS-1$
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			bxiDetailDataSet.deleteAllRows();
		}
	}
	
	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			
			RecordSet rs = SpecInProductSelectDialog.select(RegulationOutgoApplicationFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
			if (rs != null) {
				specRecord = rs.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(rs.getRecord(0).getField("SPEC_NUM").getString()); //$NON-NLS-1$
				return value;
			}
			return null;
		}
	}

	private class BxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// These box-column listeners forward to the matching detail-column listeners, so both
			// data sets validate and pick values the same way.
			return detailDataSet.getColumn("COLOR_CODE") //$NON-NLS-1$
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	private class BxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws DataSetException, Exception {
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener() //$NON-NLS-1$
					.validate(dataSet, column, value);
		}
	}

	private class BxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener() //$NON-NLS-1$
					.validate(dataSet, column, value);

		}
	}

	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("PROD_CLS_CODE") //$NON-NLS-1$
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	private class BxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			detailDataSet.getColumn("PROD_CODE").getColumnChangeListener() //$NON-NLS-1$
					.validate(dataSet, column, value);
		}
	}

	private class BxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if(!value.isNull()) {
				BigDecimal qty = value.getBigDecimal();
				BigDecimal paramQtyDigit = dataSet.getBigDecimal("QTY_DIGIT");
				// Rounds half up to the QTY_DIGIT scale of the row; for example 2.345 with
				// QTY_DIGIT 2 becomes 2.35.
				qty = qty.setScale(paramQtyDigit.intValue(), BigDecimal.ROUND_HALF_UP);
				value.setBigDecimal(qty);
			}
		}
	}

	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), //$NON-NLS-1$
					null);

			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, //deleteDetail.png
						new ImageIcon(
								this
										.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png"))); //$NON-NLS-1$
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e1) {
			// Internal row ids are collected before any deletion, because deleting shifts the
			// visual row positions that getSelectedRows returned.
			if (bxiTable.getSelectedRowCount() > 1) {
				int[] selected = bxiTable.getSelectedRows();
				long[] ids = new long[selected.length];
				for (int i = 0; i < selected.length; i++) {
					bxiDetailDataSet.goToRow(selected[i]);
					ids[i] = bxiDetailDataSet.getInternalRow();
				}
				for (long rowId : ids) {
					bxiDetailDataSet.goToInternalRow(rowId);
					bxiDetailDataSet.deleteRow();
				}
			} else {
				bxiDetailDataSet.deleteRow();
			}
		}
	}

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), //$NON-NLS-1$
					null);

			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON,
						new ImageIcon(
								getClass().
								getClassLoader().
								getResource(
										"com/jalratro/workbench/resources/buttons/addDetail.png"))); //$NON-NLS-1$
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			try {
				bxiDetailDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// Insert errors go to the registered exception listeners when any exist, and are
				// rethrown otherwise.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiDetailDataSet, bxiTable, ex));
				} else {
					throw ex;
				}
			}
		}
	}

	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (column.getColumnName().equals("SAT_NUM")) { //$NON-NLS-1$
				// SAT_ID is cleared first so that an empty SAT number leaves the row without a
				// SAT.
				dataSet.setAssignedNull("SAT_ID"); //$NON-NLS-1$
				if(value.getString().length() == 0) {
					return;
				}
				if(!dataSet.isNull("BLK_SPEC_ID")) { //$NON-NLS-1$
					dataSet.setAssignedNull("BLK_SPEC_NUM"); //$NON-NLS-1$
				}
				
				Record satRecord = SatHelper.getBySatNumber(
						dataSet.getString("SPEC_GRP_ID"), value.getString()); //$NON-NLS-1$
				
				String egnStr = satRecord.getField("EGN_STR").getString(); //$NON-NLS-1$
				
				SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true); //$NON-NLS-1$

				dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID") //$NON-NLS-1$ //$NON-NLS-2$
						.getNumber());

				dataSet.setString("EGN_STR", egnStr); //$NON-NLS-1$
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) { //$NON-NLS-1$
				// Clearing the spec number drops the spec id, and drops SAT_ID too when it still
				// holds the one-spec marker.
				if (value.isNull() || value.getString().length() == 0) {
					dataSet.setAssignedNull("BLK_SPEC_ID"); //$NON-NLS-1$
					if (dataSet.getBigDecimal("SAT_ID").compareTo( Global.UNKNOWN_ID) == 0) { //$NON-NLS-1$
						dataSet.setAssignedNull("SAT_ID"); //$NON-NLS-1$
					}
				} else {
					BigDecimal specId;
					// specRecord is set by the spec picker dialog; when it is null the number was
					// typed in, so the product is looked up by class, color, "#"+spec number and
					// edition instead. Any failure becomes a DataSetException so the edit is
					// rejected.
					if (specRecord == null) {
						VariantHolder productSet = new VariantHolder();
						productSet.value = new TransientRecordSet();
						VariantHolder errorInfo = new VariantHolder();
						
						try {	
							if (ProductHelper.getByNumber(new Object[] { dataSet.getString("PROD_CLS_CODE"), dataSet.getString("COLOR_CODE"), "#" + value.getString(), dataSet.getString("EDITION") }, false, null, (VariantHolder) productSet, errorInfo)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								specRecord = ((RecordSet) productSet.value)
										.getRecord(0);
							} else {
								throw new Exception((String) errorInfo.value);
							}
						} catch (Exception ex) {
							throw new DataSetException(ex.getMessage());
						}
					}
					
					specId = specRecord.getField("SPEC_ID").getNumber();
					// specRecord is cleared after use so that a later typed value is never matched
					// against an earlier picker choice.
					specRecord = null;
					// A spec chosen this way replaces any SAT, so the SAT number is cleared and
					// SAT_ID is set to Global.UNKNOWN_ID, the marker the load listener relies on.
					dataSet.setAssignedNull("SAT_NUM"); //$NON-NLS-1$
					dataSet.setAssignedNull("BLK_SPEC_ID"); //$NON-NLS-1$
					
					// Builds a one-spec eigen string, for example spec id 42 gives "42=1", which
					// fills QTY for that spec only.
					String egnStr = specId + "=1"; //$NON-NLS-1$

					SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true); //$NON-NLS-1$

					dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID); //$NON-NLS-1$

					dataSet.setString("EGN_STR", egnStr); //$NON-NLS-1$
					dataSet.setBigDecimal("BLK_SPEC_ID", specId); //$NON-NLS-1$
				}
			} else if (column.getColumnName().startsWith("QTY$")) { //$NON-NLS-1$
				// Changing any QTY$ cell away from its current value means the row no longer
				// matches the chosen SAT, so the SAT id and number are cleared, and also the spec
				// number when a spec id is present.
				if (!dataSet.isNull("SAT_ID") //$NON-NLS-1$
						&& (value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0 || value.isNull() != dataSet.isNull(column.getColumnName()))) {
					dataSet.setAssignedNull("SAT_ID"); //$NON-NLS-1$
					dataSet.setAssignedNull("SAT_NUM"); //$NON-NLS-1$
					if (!dataSet.isNull("BLK_SPEC_ID")) { //$NON-NLS-1$
						dataSet.setAssignedNull("BLK_SPEC_NUM"); //$NON-NLS-1$
					}
				}
			}  else if (column.getColumnName().equals("BOX")) { //$NON-NLS-1$
				if (!value.isNull()) {
					// A negative BOX is rejected unless allowNegativeBox is set; null is accepted.
					if (!allowNegativeBox && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
						throw new DataSetException(MessageFormat
								.format(DataModel
										.getDefault()
										.getSentence(
												"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
										DataModel.getDefault().getCaption(
												"GBA_BXI.BOX"), 0)); //$NON-NLS-1$
					}
				}
			}
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int row, ReadWriteRow rowData) {
			// A missing color leaves COLOR_CODE unset, and the row still loads.
			try {
				rowData
						.setString(
								"COLOR_CODE", ColorHelper.getByColorId(rowData.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			} catch (Exception ex) {
			}
			String egnStr = rowData.getString("EGN_STR"); //$NON-NLS-1$
			SpecHelper.fillInEigenString(rowData.getString("EGN_STR"), rowData, "QTY", true); //$NON-NLS-1$ //$NON-NLS-2$

			// fill in spec_id
			if (rowData.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) { //$NON-NLS-1$
				BigDecimal specId = new BigDecimal(egnStr.split("=")[0]) //$NON-NLS-1$
						;
				rowData.setBigDecimal("BLK_SPEC_ID", specId); //$NON-NLS-1$

				// fill in spec_num
				Record rec = SpecHelper.getBySpecId(specId);
				rowData.setString("BLK_SPEC_NUM", rec.getField("SPEC_NUM") //$NON-NLS-1$ //$NON-NLS-2$
						.getString()); //$NON-NLS-1$
			} else {
				rowData.setAssignedNull("BLK_SPEC_ID"); //$NON-NLS-1$
				rowData.setAssignedNull("BLK_SPEC_NUM"); //$NON-NLS-1$
			}
			// The box view is reset with events off, so the reset does not fire listeners while
			// rows are still loading or being stored.
			bxiDataSet.enableDataSetEvents(false);
			try {
				bxiDataSet.reset();
			} finally {
				bxiDataSet.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent e) {
			bxiDataSet.enableDataSetEvents(false);
			try {
				bxiDataSet.reset();				
			} finally {
				bxiDataSet.enableDataSetEvents(true);
			}
		}
	}
}
