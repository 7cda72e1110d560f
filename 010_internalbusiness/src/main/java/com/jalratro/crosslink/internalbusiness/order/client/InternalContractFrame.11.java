package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class InternalContractFrame extends MasterDetailFrame {

  private static ResourceBundle messageBundle = ResourceBundle
      .getBundle(InternalContractFrame.class.getPackage().getName()
          + ".Res");

	private JLabel contractNumLabel;

	private JdbTextField contractNumField;

	private JdbTextField codeField;

	private JLabel delivWarehNumLabel;

  private JPanel bxiFooterPanel;

	private PssInfoPanel pssInfoPanel;

	private JCheckBox spreadCheckBox;

	private JdbTextField remarkField;

  private TdDataSet bxiTdDataSet;

  private StorageDataSet tempDataSet;

  private StorageDataSet auxDataSet;

  private String dataCollectorDevice = null;

  private String dataCollectorFormatFile = null;

  private Pattern boxCodePattern = null;

  private boolean allowNegativeBox = false;

	private ConditionTree conditionTree = new ConditionTree();

	private String extendedColumnsKey;

  private String bxiStockLimit;

  private Record productRecord = null;

  private Record bxiRecord = null;

  private Record productLookupRecord = null;

  private JLabel hintLabel;

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet detailDataSet, Column prodClsCodeColumn,
				Variant prodClsCode) throws Exception {
			// This lookup runs only while no product record is being applied, so setting
			// PROD_CLS_CODE from the product listener does not start a second, class-only fill.
			if (productRecord == null && productLookupRecord == null) {
				String prodClsNum = prodClsCode.getString();

				if (prodClsNum.length() == 0) {
					detailDataSet.setAssignedNull("PROD_CLS_ID");
          detailDataSet.setAssignedNull("PROD_NAME");
          detailDataSet.setAssignedNull("SPEC_GRP_ID");
          detailDataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender.clearExtendedColumnValues(
              extendedColumnsKey, (StorageDataSet) detailDataSet);
          detailDataSet.setAssignedNull("COLOR_ID");
          detailDataSet.setAssignedNull("EDITION");
				} else {
					// bxiRecord is already set when the value came from the selection dialog, so
					// the lookup is skipped then. It is cleared in the finally block, so a typed
					// value is always looked up again.
					if (bxiRecord == null) {
            VariantHolder productClassesVH = new VariantHolder();
            productClassesVH.value = new RecordSet[] { new RecordSet(), null };
						VariantHolder messageVH = new VariantHolder();
              if (!ProductClassHelper.get(prodClsNum,
                  true, InternalContractFrame.this, productClassesVH, messageVH)) {
								throw new Exception((String) messageVH.value);
							}
              bxiRecord = ((RecordSet[]) productClassesVH.value)[0]
                  .getRecord(0);

              // Writing the code back replaces what the user typed with the code of the record
              // that was found.
              prodClsCode.setString(bxiRecord.getField("PROD_CLS_CODE")
									.getString());
						}

					String prodCatId = masterDataSet.getString("PROD_CAT_ID");

					// An empty PROD_CAT_ID on the master places no limit. Otherwise the item's
					// category id must start with it, so a master category of "01" accepts "0103"
					// but not "02".
					if (prodCatId.length() != 0
              && !bxiRecord.getField("PROD_CAT_ID").getString().startsWith(
									prodCatId)) {
						throw new Exception(MessageFormat.format(messageBundle.getString(
								"MSG_PRODUCT_UNMATCH_WITH_PROD_CAT_ID"),
								new Object[] { prodClsNum, prodCatId }));
					}

					try {
            detailDataSet.setBigDecimal("PROD_CLS_ID",
                bxiRecord.getField("PROD_CLS_ID")
								.getNumber());

            applyPrice(detailDataSet);
            detailDataSet.setString("PROD_NAME",
                bxiRecord.getField("PROD_NAME")
								.getString());
            detailDataSet.setString("SPEC_GRP_ID",
                bxiRecord.getField("SPEC_GRP_ID")
								.getString());
            detailDataSet.setBigDecimal("QTY_DIGIT",
                bxiRecord.getField("QTY_DIGIT")
								.getNumber());
						DocProductClassColumnsExtender
                .fillInExtendedColumnValues(extendedColumnsKey,
                    (StorageDataSet) detailDataSet, bxiRecord);

            // A colour or edition is copied only when the class has a single one, meaning not
            // flagged multi and not null; otherwise any value already in the row is kept.
            BigDecimal colorId = (BoolStr.getBoolean(bxiRecord.getField(
                "MULTI_COLOR").getString()) || bxiRecord.getField("COLOR_ID")
                .isNull()) ? null : bxiRecord.getField("COLOR_ID")
								.getNumber();
            String edition = (BoolStr.getBoolean(bxiRecord.getField("MULTI_EDITION")
								.getString()) || bxiRecord.getField("EDITION")
								.isNull()) ? null : bxiRecord.getField("EDITION")
								.getString();

						if (colorId != null) {
              detailDataSet.setBigDecimal("COLOR_ID", colorId);
						}

						if (edition != null) {
              detailDataSet.setString("EDITION", edition);
						}
					} finally {
						bxiRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet detailDataSet, Column prodClsCodeColumn) {
			RecordSet recordSet;
      if ((recordSet = ProductClassSelectDialog.select(
          InternalContractFrame.this, conditionTree, false, false)) != null) {
        bxiRecord = recordSet.getRecord(0);
        Variant prodClsCode = new Variant(Variant.STRING);
        prodClsCode.setString(bxiRecord.getField("PROD_CLS_CODE").getString());

				return prodClsCode;
			} else {
				return null;
			}
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet detailDataSet, Column prodCodeColumn,
				Variant prodCode) throws Exception {
			String prodNum = prodCode.getString();

			if (prodNum.length() == 0) {
				detailDataSet.setAssignedNull("PROD_ID");
				detailDataSet.setAssignedNull("PROD_CLS_ID");
				detailDataSet.setAssignedNull("PROD_CLS_CODE");
				detailDataSet.setAssignedNull("PROD_NAME");
        detailDataSet.setAssignedNull("SPEC_GRP_ID");
        detailDataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
            extendedColumnsKey, (StorageDataSet) detailDataSet);
				detailDataSet.setAssignedNull("COLOR_ID");
				detailDataSet.setAssignedNull("SPEC_ID");
				detailDataSet.setAssignedNull("EDITION");
			} else {
				// A product record chosen in the dialog, or found by the spread key listener, is
				// reused only when its code equals the entered code; any other code is looked up
				// again.
				if (productRecord == null
						|| !productRecord.getField("PROD_CODE").getString()
								.equals(prodNum)) {
					VariantHolder productsVH = new VariantHolder();
					productsVH.value = new TransientRecordSet();
					VariantHolder messageVH = new VariantHolder();
					if (!ProductHelper.getByNumber(prodNum, true,
              InternalContractFrame.this, productsVH, messageVH)) {
						throw new Exception((String) messageVH.value);
					}
					productRecord = ((RecordSet) productsVH.value)
							.getRecord(0);

					prodCode.setString(productRecord.getField("PROD_CODE")
							.getString());
				}

				String prodCatId = masterDataSet.getString("PROD_CAT_ID");

				if (prodCatId.length() != 0
						&& !productRecord.getField("PROD_CAT_ID").getString()
								.startsWith(prodCatId)) {
					throw new Exception(MessageFormat.format(messageBundle.getString(
							"MSG_PRODUCT_UNMATCH_WITH_PROD_CAT_ID"),
							new Object[] { prodNum, prodCatId }));
				}

				try {
					detailDataSet.setBigDecimal("PROD_ID", productRecord
							.getField("PROD_ID").getNumber());
					detailDataSet.setBigDecimal("PROD_CLS_ID", productRecord
							.getField("PROD_CLS_ID").getNumber());
					detailDataSet.setString("PROD_CLS_CODE", productRecord
							.getField("PROD_CLS_CODE").getString());
					detailDataSet.setString("PROD_NAME", productRecord
							.getField("PROD_NAME").getString());
					detailDataSet.setBigDecimal("QTY_DIGIT", productRecord
							.getField("QTY_DIGIT").getNumber());
          detailDataSet.setString("SPEC_GRP_ID", productRecord
              .getField("SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(
              extendedColumnsKey, (StorageDataSet) detailDataSet, productRecord);
					detailDataSet.setBigDecimal("COLOR_ID", productRecord
							.getField("COLOR_ID").getNumber());
					detailDataSet.setBigDecimal("SPEC_ID", productRecord
							.getField("SPEC_ID").getNumber());
					detailDataSet.setString("EDITION", productRecord
							.getField("EDITION").getString());

          // The price is applied only when the change is on the frame's own detail dataset while
          // the table shows it directly. It is skipped in spread mode, where the table shows the
          // spread view.
          if ((detailDataSet == InternalContractFrame.this.detailDataSet)
              && (detailTable.getDataSet() == InternalContractFrame.this.detailDataSet)) {
            applyPrice(detailDataSet);
          }
				} finally {
					// Clearing the record in finally means the next edit always looks the code up
					// again, even when filling the row fails partway.
					productRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet detailDataSet, Column prodCodeColumn) {
			RecordSet recordSet;

      if ((recordSet = ProductSelectDialog
          .select(InternalContractFrame.this, conditionTree, false, false)) != null) {
        productRecord = recordSet.getRecord(0);

				Variant prodCode = new Variant(Variant.STRING);

        prodCode.setString(productRecord.getField("PROD_CODE").getString());

				return prodCode;
			} else {
				return null;
			}
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet detailDataSet, Column qtyNumColumn,
				Variant qtyNum) {
			calcAmounts(qtyNumColumn);
		}

		public void validate(DataSet detailDataSet, Column qtyNumColumn,
				Variant qtyNum) {
			if (!qtyNum.isNull()) {
				// The quantity is rounded half up to the product's QTY_DIGIT places, so 2.345 with
				// 2 digits becomes 2.35. QTY_DIGIT must already be set on the row.
				qtyNum.setBigDecimal(qtyNum.getBigDecimal().setScale(
						detailDataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));

				if (!allowNegativeBox && qtyNum.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							new Object[] { DataModel.getDefault().getCaption("IBC_DTL.QTY"), 0 }));
				}
			}
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet detailDataSet, Column untaxUnitPriceColumn,
				Variant unitPriceVias) {
			calcPrices(untaxUnitPriceColumn);
		}
	}

	private class DetailDataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet detailDataSet, Column taxRateColumn,
				Variant taxRate) {
			calcAmounts(taxRateColumn);
		}
	}

	private class DetailDataSetTaxColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet detailDataSet, Column taxColumn, Variant tax) {
			calcAmounts(taxColumn);
		}

		public void validate(DataSet detailDataSet, Column taxColumn,
				Variant tax) throws Exception, DataSetException {
			// A tax cleared to null becomes zero only when both VAL and TAX_RATE are present;
			// otherwise it stays null.
			if (tax.isNull()) {
				if (!detailDataSet.isNull("VAL")
						&& !detailDataSet.isNull("TAX_RATE")) {
					tax.setBigDecimal(BigDecimal.ZERO);
				}
			} else if (tax.getBigDecimal().abs().compareTo(detailDataSet
							.getBigDecimal("VAL").abs()) >= 0) {

        tax.setBigDecimal(new BigDecimal(
            detailDataSet.getBigDecimal("VAL").doubleValue() / 2));
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow tdKeysBufferRow) {
      // A product is resolved only when both the class code and the spec number are filled in.
      // Otherwise PROD_CODE is cleared, so a half-entered key never leaves a stale product.
      if ((tdKeysBufferRow.getString("PROD_CLS_CODE").length() != 0)
          && (tdKeysBufferRow.getString("SPEC_NUM").length() != 0)) {
				VariantHolder productsVH = new VariantHolder();

				productsVH.value = new TransientRecordSet();

				VariantHolder messageVH = new VariantHolder();

				try {
					if (!ProductHelper.getByNumber(new Object[] {
              tdKeysBufferRow.getString("PROD_CLS_CODE"),
              tdKeysBufferRow.getString("COLOR_CODE"),
              "#" + tdKeysBufferRow.getString("SPEC_NUM"),
              tdKeysBufferRow.getString("EDITION") }, false, null,
              productsVH, messageVH)) {
						throw new Exception((String) messageVH.value);
					}

					// Keeping the found record lets the PROD_CODE listener reuse it instead of
					// looking the code up again.
					productRecord = ((RecordSet) productsVH.value).getRecord(0);

          tdDataSet.getDataSet().setString("PROD_CODE",
              productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			} else {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			}
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent actionEvent) {
			try {
				// The pending edit is posted before the view is switched. If posting fails, the
				// checkbox is set back and the view is left as it was.
				detailTable.getDataSet().post();
			} catch (DataSetException dse) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

				if (DataSetException.getExceptionListeners() != null) {
          DataSetException
              .getExceptionListeners()
              .dispatch(
									new ExceptionEvent(detailDataSet, detailTable, dse));
					return;
				} else {
					throw dse;
				}
			}

			if (spreadCheckBox.isSelected()) {
        // In spread mode the table shows the spread dataset built over the detail dataset, and the
        // pair is registered in detailTdDataSets. Turning spread mode off undoes both steps.
        bxiTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(bxiTdDataSet);
        detailTdDataSets.put(detailDataSet, bxiTdDataSet);
			} else {
        bxiTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
			}

			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
      // Going to the current row again refreshes whatever depends on navigation in the view now
      // showing.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showRowStatus();
			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(NavigationEvent navigationEvent) {
			if (spreadCheckBox.isSelected()) {
				refreshSpreadedRowInfo();
			}
		}
	}

  private class DetailImportFromDcAction extends AbstractAction {
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // A pending edit is posted before the import starts, so the rows that get merged include it.
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }

      final ObjectHolder state = new ObjectHolder();

      state.object = new Integer(0);

      final ProcessingDialog pd = new ProcessingDialog();
      Thread t = new Thread(new Runnable() {
        public void run() {
          String errorMessage = null;

          try {
            String fileName = DataCollectorFactory.getDevice(
                dataCollectorDevice).
                uploadFile();
            InputStream isFormat = ResourceLocater.loadStream
                (dataCollectorFormatFile + ".format");
            FormattedData fd = new FormattedData(isFormat);

            // One stream reads the format definition; it is then closed and reopened on the
            // uploaded data file.
            isFormat.close();
            isFormat = new FileInputStream(fileName);
            fd.load(isFormat);
            isFormat.close();

            RecordSet dataRS = fd.getData();
            VariantHolder messageVH = new VariantHolder();
            VariantHolder products0VH = new VariantHolder();

            products0VH.value = new TransientRecordSet();

            Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer()
                .getSession())
                .newStub(Box.class);
            VariantHolder products1VH = new VariantHolder();

            products1VH.value = new TransientRecordSet[] {
                null, new TransientRecordSet(), null };

            final DataRow detailLocateRow = new DataRow(detailDataSet, "PROD_CODE");

            // Rows are processed only while the shared state stays 0; any other value means the
            // progress dialog or this loop has asked the import to stop.
            for (int iDataRow = 0;
                iDataRow < dataRS.recordCount()
                    && ( (Integer) state.object).intValue() == 0;
                iDataRow++) {
              final ObjectHolder infoFlag = new ObjectHolder();
              infoFlag.object = Boolean.TRUE;
              final Record dataR = dataRS.getRecord(iDataRow);

              // Each data row is applied on the event thread and this thread blocks until it
              // finishes, so the detail dataset is only ever touched from the event thread.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String importedProdCode = dataR.getField("PROD_CODE")
                        .getString();
                    BigDecimal importedQty = dataR.getField("QTY").getNumber();
                    boolean isBox = false;
                    RecordSet prodOrBoxRS;

                    // A code counts as a box only when it matches the box code pattern and the box
                    // lookup succeeds; otherwise it is looked up as a single product, and when
                    // neither lookup succeeds the message from the last lookup is thrown.
                    if (boxCodePattern.matcher(importedProdCode)
                        .matches()
                        && box.get(importedProdCode, products1VH,
                                  messageVH)) {
                      prodOrBoxRS = ( (RecordSet[]) products1VH.value)[1];
                      isBox = true;
                    }
                    else if (ProductHelper.getByNumber(importedProdCode,
                            false, null,
                            products0VH,
                        messageVH)) {
                      prodOrBoxRS = (RecordSet) products0VH.value;
                    }
                    else {
                      throw new Exception( (String) messageVH.value);
                    }

                    for (int iProdOrBoxRecord = 0;
                        iProdOrBoxRecord < prodOrBoxRS.recordCount();
                        iProdOrBoxRecord++) {
                      Record prodOrBoxRecord = prodOrBoxRS.
                          getRecord(iProdOrBoxRecord);
                      String prodCode = prodOrBoxRecord.getField("PROD_CODE").
                          getString();
                      BigDecimal qty;

                      detailLocateRow.setString("PROD_CODE", prodCode);

                      // Locating on PROD_CODE merges repeated codes into one detail row: an
                      // existing row has the quantity added to it, and a new row is inserted only
                      // for a code not yet present.
                      if (detailDataSet.locate(detailLocateRow, 32)) {
                        detailDataSet.editRow();
                        // For a box, each contained product adds its box quantity times the
                        // imported count, so a box holding 6 units imported with a count of 3 adds
                        // 18; a plain product adds the imported count as it stands.
                        qty = detailDataSet.getBigDecimal("QTY").
                            add(isBox
                                ? prodOrBoxRecord.getField("QTY").getNumber()
                                .multiply(importedQty)
                                : importedQty);
                      }
                      else {
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        // The price is applied right after PROD_CODE is set, so the new row
                        // already holds a price before QTY is assigned and the amounts are
                        // calculated.
                        applyPrice(detailDataSet);

                        qty = isBox
                            ? prodOrBoxRecord.getField("QTY").getNumber().
                            multiply(importedQty)
                            : importedQty;
                      }

                      detailDataSet.setBigDecimal("QTY", qty);
                      detailDataSet.post();
                    }
                  }
                  catch (Exception e) {
                    // Cancel drops the half-edited row before the failure is reported, so a partly
                    // filled row is never posted.
                    detailDataSet.cancel();
                    pd.request(e.getMessage());

                    infoFlag.object = Boolean.FALSE;
                  }
                }
              });

              // A row that went through without error moves straight on; only a failed row waits
              // below for the user's answer through the shared state.
              if ( ( (Boolean) infoFlag.object).booleanValue()) {
                continue;
              }

              // The loop waits until the dialog sets a nonzero state. An interrupt leaves the wait
              // with the state unchanged, and that case falls through to the abort branch below.
              synchronized (state) {
                while ( ( (Integer) state.object).intValue() == 0) {
                  try {
                    state.wait();
                  }
                  catch (InterruptedException ie) {
                    break;
                  }
                }
              }

              // 2: retry the same record, 3: skip it, otherwise abort
              if ( ( (Integer) state.object).intValue() == 2) {
                state.object = new Integer(0);
                // Decrementing the index makes the for loop's increment land on the same data
                // record again.
                iDataRow--;
              }
              else if ( ( (Integer) state.object).intValue() == 3) {
                state.object = new Integer(0);
              }
              else {
                // A state of 4 marks the import as ended by the loop itself, not by the dialog.
                state.object = new Integer(4);
                break;
              }
            }
          }
          catch (Exception e) {
            if (! (e instanceof InterruptedException)) {
              errorMessage = ExceptionFormat.format(e);
            }
          }

          try {
            // The dialog is closed and the current row is refreshed on the event thread, whether
            // the import finished, failed or was stopped.
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                pd.close();
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          }
          catch (Exception e) {
          }

          if (errorMessage != null) {
            final String errMsg = errorMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(InternalContractFrame.this,
                    errMsg,
                    getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });

      pd.start(InternalContractFrame.this, state,
               messageBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), t);
    }
  }

}
