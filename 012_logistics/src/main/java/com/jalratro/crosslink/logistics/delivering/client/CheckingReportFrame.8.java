package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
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
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class CheckingReportFrame extends MasterDetailFrame {
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
            CheckingReportFrame.class.getPackage().getName() + ".Res");

    private JdbTextField textField;
    private JCheckBox checkBox;
    private JCheckBox extraCheckBox;
    private JCheckBox keepViewCheckBox;
    private JPanel buttonPanel;
    private JToolBar toolBar;
    private JdbTable table;
    private StorageDataSet lineDataSet;
    private StorageDataSet workDataSet;
    private StorageDataSet extraDataSet;
    private Record productRecord = null;
    private Record currentRecord = null;
    private Record productColorRecord = null;
    private Record editionRecord = null;
    private boolean boxValidating = false;
    private boolean allowNegativeBox = false;
    private Pattern productCodePattern = null;
    private String deviceName = null;
    private String formatBaseName = null;
    private String docClassName;
    private RedoAction redoAction = new RedoAction();

    private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws RemoteException {
            // The colour is resolved here only when no product or class lookup is already filling
            // the row, and a null colour is left alone.
            if ((productRecord == null) && (currentRecord == null)
                    && !variant.isNull()) {
				if (productColorRecord == null) {
					if (dataSet.isNull("PROD_CLS_ID"))
						throw new ColumnRequiredException(dataSet
								.getColumn("PROD_CLS_CODE"));
                    VariantHolder productColorRecordHolder = new VariantHolder();
                    VariantHolder messageHolder = new VariantHolder();

                    if (!ProductColorHelper.get(new Object[] {
                            dataSet.getBigDecimal("PROD_CLS_ID"),
                            variant.getBigDecimal() }, productColorRecordHolder,
                            messageHolder))
                        throw new RuntimeException((String) messageHolder.value);
                    // The first record of the colour lookup supplies the class columns below, and
                    // productColorRecord is cleared in finally so a later edit cannot reuse it.
                    productColorRecord = ((RecordSet) productColorRecordHolder.value)
							.getRecord(0);
				}

				try {
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID",
                                productColorRecord.getField("PROD_CLS_ID")
										.getNumber());
						dataSet.setString("PROD_CLS_CODE",
                                productColorRecord.getField("PROD_CLS_CODE")
										.getString());
						dataSet.setString("PROD_NAME",
                                productColorRecord.getField("PROD_NAME")
										.getString());
						dataSet.setString("UID_ADOPTED",
                                productColorRecord.getField("UID_ADOPTED")
										.getString());
						dataSet.setString("SPEC_GRP_ID",
                                productColorRecord.getField("SPEC_GRP_ID")
										.getString());
						dataSet.setBigDecimal("QTY_DIGIT",
                                productColorRecord.getField("QTY_DIGIT")
										.getNumber());
					}
                    // An edition is copied only when the colour allows a single edition, has one,
                    // and it differs from the current value; this avoids a redundant set that
                    // would trigger validation again.
                    String editionValue = !BoolStr.getBoolean(productColorRecord
                            .getField("MULTI_EDITION").getString()) &&
                            !productColorRecord.getField("EDITION").isNull() &&
                            !productColorRecord.getField("EDITION").getString().
                            equals(dataSet.getString("EDITION")) ?
                            productColorRecord.getField("EDITION").getString() : null;

                    if (editionValue != null)
                        dataSet.setString("EDITION", editionValue);
				} finally {
					productColorRecord = null;
				}
			}
		}
	}

    private class DetailDataSetEditListener extends EditAdapter {

		@Override
		public void deleting(DataSet dataSet) {
            // boxValidating stops this from re-entering while its own deletions run, and nothing
            // is removed while the detail set is still loading.
            if (!boxValidating
                    && !(Boolean) detailLoadings.get(detailDataSet)) {
				try {
					boxValidating = true;
                    // Remove the rows that belong to the deleted detail line
                    DataRow lineRow = new DataRow(lineDataSet, "LINE_NUM");
                    lineRow.setBigDecimal("LINE_NUM", dataSet
                            .getBigDecimal("LINE_NUM"));
                    // Every line row with the deleted LINE_NUM is removed, so rows without a
                    // matching detail line are not left behind.
                    while (lineDataSet.locate(lineRow, 32)) {
                        lineDataSet.deleteRow();
                    }
                    return;
				} finally {
					boxValidating = false;
				}
			}
		}
	}

    private class DetailDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			if (dataSet.isNull("PROD_CLS_ID"))
				return null;

			RecordSet editionRecordSet = EditionInProductSelectDialog.select(
					CheckingReportFrame.this, dataSet
					.getBigDecimal("PROD_CLS_ID"), false);
			if (editionRecordSet != null) {
				editionRecord = editionRecordSet.getRecord(0);

                Variant returnValue = new Variant(
                        16);
                returnValue.setString(editionRecord.getField("EDITION")
						.getString());

				return returnValue;
			}
            return null;
        }
	}

    private class DetailDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent event) {
            if (!keepViewCheckBox.isSelected())
                refreshDetailView();
            if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")))
                showDetailStatus();
		}
	}

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			// Skipped while a product or colour lookup is already filling the row, which would set
			// PROD_CLS_CODE and recurse otherwise.
			if ((productRecord == null) && (productColorRecord == null)
					&& !boxValidating) {
                String prodClsCode = variant.getString();

                // An empty class code clears every column that came from the class, including
                // colour and edition.
                if (prodClsCode.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("UID_ADOPTED");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender
                            .clearExtendedColumnValues(docClassName,
                                    (StorageDataSet) dataSet);
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
				} else {
                    // currentRecord is already set when the value came from the class dialog;
                    // otherwise the typed code is looked up, and a failed lookup rejects the
                    // entry.
                    if (currentRecord == null) {
                        VariantHolder productClassRecordSetsHolder = new VariantHolder();
                        VariantHolder messageHolder = new VariantHolder();

                        productClassRecordSetsHolder.value = new TransientRecordSet[] {
                                new TransientRecordSet(), null };

                        if (!ProductClassHelper.get(prodClsCode, true,
                                CheckingReportFrame.this,
                                productClassRecordSetsHolder, messageHolder))
                            throw new Exception((String) messageHolder.value);

                        currentRecord = ((RecordSet[]) productClassRecordSetsHolder.value)[0]
                                .getRecord(0);
                        // The entered value is replaced by the canonical code from the lookup.
                        variant
                                .setString(currentRecord.getField(
                                        "PROD_CLS_CODE").getString());

                    }

				try {
                        dataSet.setBigDecimal("PROD_CLS_ID", currentRecord
                                .getField("PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_NAME", currentRecord
                                .getField("PROD_NAME").getString());
                        dataSet.setString("UID_ADOPTED", currentRecord
                                .getField("UID_ADOPTED").getString());
                        dataSet.setString("SPEC_GRP_ID", currentRecord
                                .getField("SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", currentRecord
                                .getField("QTY_DIGIT").getNumber());

                        DocProductClassColumnsExtender
                                .fillInExtendedColumnValues(docClassName,
                                        (StorageDataSet) dataSet, currentRecord);

                        // Colour and edition are filled only for classes with a single fixed
                        // value; multi-valued classes leave them for the user.
                        BigDecimal colorId = !BoolStr.getBoolean(currentRecord
                                .getField("MULTI_COLOR").getString()) &&
                                !currentRecord.getField("COLOR_ID")
                                .isNull() ?
                                currentRecord.getField("COLOR_ID").getNumber() :
                                null;
                        String edition = !BoolStr.getBoolean(currentRecord
                                .getField("MULTI_EDITION").getString()) &&
                                !currentRecord.getField("EDITION")
                                .isNull() ?
                                currentRecord.getField("EDITION").getString() :
                                null;
                        if (colorId != null)
                            dataSet.setBigDecimal("COLOR_ID", colorId);
                        if (edition != null)
                            dataSet.setString("EDITION", edition);
                    } finally {
                        // Cleared in finally so the next edit does its own lookup even if a set
                        // above throws.
                        currentRecord = null;
				}
			}
		}
	}
	}

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet productClassSelect;

            if ((productClassSelect =
					ProductClassSelectDialog.select(CheckingReportFrame.this,
							null, false, false)) != null) {
                // The chosen record is kept so the change listener can use it without a second
                // lookup.
                currentRecord = productClassSelect.getRecord(0);
                Variant returnValue = new Variant(
                        16);
                returnValue.setString(currentRecord.getField("PROD_CLS_CODE").getString());

				return returnValue;
			}
            return null;
        }
	}

    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
            String prodCode = variant.getString();

            if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("UID_ADOPTED");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender
                        .clearExtendedColumnValues(docClassName,
                                (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
			} else {
                // Every non-empty code goes through validateProductInGdn first, even while
                // boxValidating is set.
                validateProductInGdn(prodCode);

                if (!boxValidating) {
					// productRecord is already set when the code came from the product dialog;
					// otherwise the typed number is looked up and a failed lookup rejects the
					// entry.
					if (productRecord == null) {
                        VariantHolder productRecordSetHolder = new VariantHolder();
                        VariantHolder messageHolder = new VariantHolder();

                        productRecordSetHolder.value = new TransientRecordSet();

                        if (!ProductHelper.getByNumber(prodCode, true,
                                CheckingReportFrame.this, productRecordSetHolder,
                                messageHolder))
                            throw new Exception((String) messageHolder.value);

                        productRecord = ((RecordSet) productRecordSetHolder.value)
								.getRecord(0);
                        variant.setString(productRecord.getField("PROD_CODE")
								.getString());
					}

					try {
                        dataSet.setBigDecimal("PROD_ID", productRecord
                                .getField("PROD_ID").getNumber());
                        dataSet.setBigDecimal("PROD_CLS_ID", productRecord
                                .getField("PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE", productRecord
                                .getField("PROD_CLS_CODE").getString());
                        dataSet.setString("PROD_NAME", productRecord.getField(
                                "PROD_NAME").getString());
                        dataSet.setString("UID_ADOPTED", productRecord
                                .getField("UID_ADOPTED").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", productRecord
                                .getField("QTY_DIGIT").getNumber());
                        dataSet.setString("SPEC_GRP_ID", productRecord
                                .getField("SPEC_GRP_ID").getString());

                        DocProductClassColumnsExtender
                                .fillInExtendedColumnValues(docClassName,
                                        (StorageDataSet) dataSet, productRecord);

                        // Unlike the class path, a product always fixes colour, spec and edition,
                        // so they are copied unconditionally.
                        dataSet.setBigDecimal("COLOR_ID", productRecord
                                .getField("COLOR_ID").getNumber());
                        dataSet.setBigDecimal("SPEC_ID", productRecord
                                .getField("SPEC_ID").getNumber());
                        dataSet.setString("EDITION", productRecord.getField(
                                "EDITION").getString());
                    } finally {
                        // Cleared in finally so a stale record is never applied to the next row.
                        productRecord = null;
					}
				}
			}
		}

	}

    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet productSelect;

			if ((productSelect = ProductSelectDialog.select(
					CheckingReportFrame.this, null, false, false)) != null) {
				productRecord = productSelect.getRecord(0);
                Variant returnValue = new Variant(
                        16);
                returnValue.setString(productRecord.getField("PROD_CODE").getString());

				return returnValue;
			}

            return null;
        }
	}

    private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant variant) {
            // Negative quantities are rejected unless allowNegativeBox is set; a null quantity is
            // always accepted.
            if (!variant.isNull() && !allowNegativeBox
					&& (variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
                throw new DataSetException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("CKR_DTL.QTY"),
                        Integer.valueOf(0)));
			}
		}
		
	}

    private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/import.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
			// A pending detail edit is posted first so the import does not overwrite or cancel it.
			if (detailDataSet.isEditing())
				detailDataSet.post();

            // State 0 means running; the dialog and the worker both use this holder to signal
            // retry (2), skip (3) or stop.
            final ObjectHolder stateHolder = new ObjectHolder();

            stateHolder.object = 0;

            final ProcessingDialog dialog = new ProcessingDialog();
            Thread loadThread = new Thread(new Runnable() {
                public void run() {
					String errorMessage = null;

					try {
                        String checkoutFileName = DataCollectorFactory
                                .getDevice(deviceName).uploadFile();
                        InputStream formatInputStream = ResourceLocater
                                .loadStream(formatBaseName + ".format");
                        FormattedData formattedData = new FormattedData(
                                formatInputStream);

                        formatInputStream.close();

                        // The device file name comes from the collector; it is read with the
                        // layout loaded from formatBaseName, so each parsed record is expected to
                        // carry PROD_CODE and QTY fields.
                        FileInputStream fileInputStream = new FileInputStream(
                                checkoutFileName);

                        formattedData.load(fileInputStream);
                        fileInputStream.close();

                        RecordSet rs = formattedData.getData();
                        final VariantHolder productRecordSetHolder = new VariantHolder();
                        final VariantHolder messageHolder = new VariantHolder();

                        productRecordSetHolder.value = new TransientRecordSet();

                        final Box box = (Box) new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(Box.class);
                        final VariantHolder boxRecordSetsHolder = new VariantHolder();

                        boxRecordSetsHolder.value = new TransientRecordSet[] {
                                null, new TransientRecordSet(), null };

                        final DataRow productCodeRow = new DataRow(detailDataSet,
                                "PROD_CODE");

                        // Each pass checks the shared state first, so a non-zero value set by the
                        // dialog (or the 4 written below) ends the loop before the next record is
                        // read.
                        for (int r = 0; r < rs.recordCount(); ++r) {
                            if (((Integer) stateHolder.object).intValue() != 0)
                                break;

                            final ObjectHolder retry = new ObjectHolder();

                            retry.object = Boolean.TRUE;

                            final Record loadedRecord = rs.getRecord(r);

                            // Dataset edits run on the event thread and the worker blocks until
                            // they finish, so records are applied one at a time and in file order.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String prodCode = loadedRecord
                                                .getField("PROD_CODE")
                                                .getString();
                                        BigDecimal qty = loadedRecord
                                                .getField("QTY").getNumber();
                                        boolean isBox = false;

                                        // A code is tried as a box only when it matches
                                        // productCodePattern and the box lookup succeeds;
                                        // otherwise it must resolve as a product number, or the
                                        // record fails.
                                        if (productCodePattern.matcher(
                                                prodCode).matches()
                                                && box.get(
                                                        prodCode,
                                                        boxRecordSetsHolder,
                                                        messageHolder)) {
                                            isBox = true;
                                        } else if (!ProductHelper.getByNumber(
                                                prodCode, false, null,
                                                productRecordSetHolder,
                                                messageHolder)) {
                                            throw new Exception(
                                                    (String) messageHolder.value);
                                        }

                                        RecordSet rs;
                                        if (isBox) {
                                            // For a box, the second record set of the lookup holds
                                            // its contents, one record per product with its own
                                            // per-box QTY.
                                            rs = ((RecordSet[]) boxRecordSetsHolder.value)[1];
                                        } else {
                                            rs = (RecordSet) productRecordSetHolder.value;
                                        }

                                        for (int i = 0; i < rs.recordCount(); ++i) {
                                            Record record = rs.getRecord(i);
                                            String recordProdCode = record.getField(
                                                    "PROD_CODE").getString();
                                            productCodeRow.setString(
                                                    "PROD_CODE", recordProdCode);

                                            // An existing line with the same PROD_CODE is added to
                                            // rather than duplicated. For example, a box holding 6
                                            // of one product scanned with QTY 3 adds 18 to that
                                            // line.
                                            if (detailDataSet.locate(
                                                    productCodeRow,
                                                    32)) {
                                                detailDataSet.editRow();
                                                detailDataSet.setBigDecimal(
                                                        "QTY",
                                                        detailDataSet
                                                                .getBigDecimal("QTY")
                                                                .add(
                                                                        isBox ? record
                                                                                .getField(
                                                                                        "QTY")
                                                                                .getNumber()
                                                                                .multiply(
                                                                                        qty)
                                                                                : qty));
                                            } else {
                                                // A new line takes the first count directly; its
                                                // PROD_CODE assignment runs the product code
                                                // validation, which fills in the remaining product
                                                // columns.
                                                detailDataSet.insertRow(false);
                                                detailDataSet.setString(
                                                        "PROD_CODE", recordProdCode);
                                                detailDataSet.setBigDecimal(
                                                        "QTY",
                                                        isBox ? record
                                                                .getField("QTY")
                                                                .getNumber()
                                                                .multiply(qty)
                                                                : qty);
                                            }

                                            detailDataSet.post();
                                        }
                                    } catch (Exception ex) {
                                        // Any failure cancels the pending row edit, so a partly
                                        // applied record leaves no half-edited row, and the dialog
                                        // is asked to show the message and let the user choose.
                                        detailDataSet.cancel();
                                        dialog.request(ex.getMessage());
                                        retry.object = Boolean.FALSE;
                                    }
                                }
                            });

                            // A record that succeeded moves straight to the next one without
                            // waiting on the dialog.
                            if (((Boolean) retry.object).booleanValue())
                                continue;

                            // The worker waits until the dialog stores a non-zero choice in
                            // stateHolder and notifies; an interrupt also ends the wait.
                            synchronized (stateHolder) {
                                for (;;) {
                                    if (((Integer) stateHolder.object)
                                            .intValue() != 0)
                                        break;

                                    try {
                                        stateHolder.wait();
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                            }

                            // 2 retries the record, 3 skips it, anything else cancels
                            if (((Integer) stateHolder.object).intValue() == 2) {
                                stateHolder.object = 0;
                                // Stepping r back makes the loop's increment land on the same
                                // record again.
                                --r;

                                continue;
                            }

                            if (((Integer) stateHolder.object).intValue() == 3) {
                                stateHolder.object = 0;

                                continue;
                            }

                            // Any other choice, including an interrupt that left the state at 0,
                            // is recorded as 4 so the loop stops.
                            stateHolder.object = 4;

                            break;
                        }
                    } catch (Exception ex) {
                        // An interrupt is treated as a cancel and gives no error message.
                        if (!(ex instanceof InterruptedException))
                            errorMessage = ExceptionFormat.format(ex);
                    }

                    try {
                        // The dialog is always closed on the event thread, whether the import
                        // finished, stopped or failed; going to the current row again refreshes
                        // the view from it.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                detailDataSet
                                        .goToRow(detailDataSet.getRow());
                            }
                        });
                    } catch (Exception e) {
                    }

                    if (errorMessage != null) {
                        final String message = errorMessage;

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        CheckingReportFrame.this, message,
                                        getTitle(),
                                        0);
                            }
                        });
                    }
                }
            });
            dialog.start(CheckingReportFrame.this, stateHolder,
                    resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                    loadThread);
		}
	}

}
