package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;

public class BoxNoteFrame extends MasterDetailFrame {
	private PssInfoPanel pssInfoPanel;

	private JCheckBox spreadCheckBox;

	private JdbTextField locNumField;

	private JdbTextField descriptionTextField;

	private TdDataSet detailTdDataSet;

	private StorageDataSet bxiDataSet;

	private TdDataSet auxTdDataSet;

	private Record locRecord = null;

	private Record bxiRecord = null;

	private Record inputRecord = null;

	private boolean adjusting = false;

	private boolean allowInvalidBox;

	private String boxKind;

	private boolean allowNegativeQty = false;

	private String columnFormula;

	private class DetailDataSetProdClsCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			Variant variant;
			RecordSet selected;

			variant = new Variant(Variant.STRING);
			if ((selected = ProductClassSelectDialog.select(BoxNoteFrame.this,
					null, false, false)) == null)
				return null;
			// The selected class record is kept in bxiRecord; only its code is returned as the new
			// column value.
			bxiRecord = selected.getRecord(0);
			variant.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
			return variant;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant proposedValue)
				throws Exception {
			String prodCode;

			// An empty product code clears every product-derived column, including the extended
			// class columns, so no detail row keeps values from a product it no longer names.
			if ((prodCode = proposedValue.getString()).length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");

				dataSet.setAssignedNull("UID_ADOPTED");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");

				DocProductClassColumnsExtender
						.clearExtendedColumnValues(columnFormula,
								(StorageDataSet) dataSet);

				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// The quantity check runs before the product lookup, with no quantity yet, so it
				// can reject the code before any product fields are copied.
				checkQtyAgainstSource(prodCode, null);

				// A record picked in the selector is reused here only while its code still matches
				// the proposed value; otherwise the product is looked up again by number.
				if (inputRecord == null || !inputRecord
						.getField("PROD_CODE").getString().equals(prodCode)){
					VariantHolder recordSetHolder;
					VariantHolder errorHolder;
	
					recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					errorHolder = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCode, true, 
							BoxNoteFrame.this, 
							recordSetHolder, errorHolder))
						throw new Exception((String) errorHolder.value);
					inputRecord = ((RecordSet) recordSetHolder
							.value).getRecord(0);
					// The entry is replaced with the code from the lookup result, so the stored
					// code follows the product record rather than the typed form.
					proposedValue.setString(inputRecord.getField("PROD_CODE").getString());
				}
				try {
					dataSet.setBigDecimal("PROD_ID", inputRecord.getField("PROD_ID")
							.getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", inputRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", inputRecord
							.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", inputRecord
							.getField("PROD_NAME").getString());

					dataSet.setString("UID_ADOPTED", inputRecord
							.getField("UID_ADOPTED").getString());

					dataSet.setBigDecimal("QTY_DIGIT", inputRecord
							.getField("QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", inputRecord
							.getField("SPEC_GRP_ID").getString());

					DocProductClassColumnsExtender
							.fillInExtendedColumnValues(columnFormula,
									(StorageDataSet) dataSet, inputRecord);

					dataSet.setBigDecimal("COLOR_ID", inputRecord
							.getField("COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID", inputRecord
							.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", inputRecord
							.getField("EDITION").getString());
				} finally {
					// The cached product is cleared even if copying a field fails, so a later edit
					// never reuses a record picked for an earlier row.
					inputRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet inputRecordSet;
			Variant variant;

			if ((inputRecordSet = ProductSelectDialog.select(BoxNoteFrame.this,
					null, false, false)) == null)
				return null;
			// The chosen record is kept in inputRecord so the validate step on PROD_CODE can skip
			// a second lookup when the returned code is unchanged.
			inputRecord = inputRecordSet.getRecord(0);
			variant = new Variant(Variant.STRING);
			variant.setString(inputRecord.getField("PROD_CODE").getString());
			return variant;
		}
	}

	private class DetailDataSetQtyColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant proposedValue)
				throws Exception {
			String prodCode;

			// A null quantity is accepted without checks.
			if (proposedValue.isNull())
				return;
			// Unless allowNegativeQty is set, a quantity below zero is rejected; zero itself
			// passes.
			if (!allowNegativeQty
					&& proposedValue.getBigDecimal().compareTo(
							BigDecimal.ZERO) < 0)
				throw new DataSetException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
						new Object[] {
								DataModel.getDefault().getCaption(
										"BOX_DTL.QTY"),
								Integer.valueOf(0) }));
			prodCode = dataSet.getString("PROD_CODE");
			checkQtyAgainstSource(prodCode, proposedValue.getBigDecimal());
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				// The current detail row is posted before switching views. If posting fails, the
				// checkbox is flipped back so it still matches the view in use.
				detailTable.getDataSet().post();
			} catch (DataSetException dsex) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, dsex));

					return;
				} else
					throw dsex;
			}
			// When checked, the table shows the detail through detailTdDataSet and the pair is
			// registered in detailTdDataSets; when unchecked, both links are undone and the table
			// shows the plain detail set.
			if (spreadCheckBox.isSelected()) {
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTdDataSet);
				detailTdDataSets.put(detailDataSet, detailTdDataSet);
			} else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
			// Going to the current row again refreshes the panels for the row now shown.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener
			implements NavigationListener {
		public void navigated(NavigationEvent ne) {
			if (spreadCheckBox.isSelected())
				sendPssEvent();
			if (BoolStr.getBoolean(masterDataSet.getString("UID_ENABLED")))
				showDetailStatus();
		}
	}

	private class DetailTdDataSetTdKeysValidateListener
			implements TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			// If the class code or SPEC_NUM is empty, PROD_CODE is cleared. Otherwise the product
			// is looked up from class, color, "#" plus the spec number, and edition, and its code
			// is written back.
			if (row.getString("PROD_CLS_CODE").length() == 0
					|| row.getString("SPEC_NUM").length() == 0)
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			else {
				VariantHolder recordSetHolder;
				VariantHolder errorHolder;

				recordSetHolder = new VariantHolder();
				recordSetHolder.value = new TransientRecordSet();
				errorHolder = new VariantHolder();
				try {
					if (!ProductHelper.getByNumber(new Object[] {
							row.getString("PROD_CLS_CODE"),
							row.getString("COLOR_CODE"),
							"#" + row.getString("SPEC_NUM"),
							row.getString("EDITION") }, false, null,
							recordSetHolder, errorHolder))
						throw new Exception((String)errorHolder.value);
					inputRecord = ((RecordSet) recordSetHolder
							.value).getRecord(0);
					tdDataSet.getDataSet().setString("PROD_CODE",
							inputRecord.getField("PROD_CODE").getString());
				} catch (Exception ex) {
					// Any lookup failure is rethrown as a DataSetException, because this validate
					// method declares no checked exceptions.
					throw new DataSetException(ex.getMessage());
				}
			}
		}
	}

	private class MasterDataSetBoxCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant proposedValue)
				throws Exception {
			// Detail rows and bxi rows are dropped before the new box is checked, so a rejected or
			// empty box code leaves both sets empty.
			detailDataSet.deleteAllRows();
			bxiDataSet.deleteAllRows();
			if (proposedValue.getString().length() > 0) {
				Box boxStub;
				VariantHolder recordSetArrayHolder;
				VariantHolder errorHolder;
				Record recordRecord;
				RecordSet detailRecordSet, bxiRecordSet;
				boolean bxiEnabled;

				boxStub = (Box) new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Box.class);
				recordSetArrayHolder = new VariantHolder();
				recordSetArrayHolder.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(),
								new TransientRecordSet() };
				errorHolder = new VariantHolder();
				// A failed lookup is only an error when allowInvalidBox is false; in that case
				// BOX_PROG is cleared before throwing.
				if (!boxStub.get(proposedValue.toString(),
						recordSetArrayHolder, errorHolder) && !allowInvalidBox) {
					dataSet.setAssignedNull("BOX_PROG");
					throw new Exception((String) errorHolder.value);
				}
				// The result holds three record sets: [0] the box header, [1] detail rows, [2] bxi
				// rows. An empty header set loads nothing and raises no error.
				if (((RecordSet[]) recordSetArrayHolder.value)[0]
						.recordCount() > 0) {
					recordRecord = ((RecordSet[]) recordSetArrayHolder
							.value)[0].getRecord(0);
					// The box is accepted only when its progress is CN or PG and its BXI_ENABLED
					// flag matches this frame's box kind, where AA and BA mean enabled. Any other
					// box is reported as not valid.
					bxiEnabled = masterDataSet.getString("BOX_KIND").equals("AA")
					|| masterDataSet.getString("BOX_KIND").equals("BA");
					if ((recordRecord.getField("PROGRESS").getString().equals("CN") || recordRecord
							.getField("PROGRESS").getString().equals("PG")) && BoolStr.getString(bxiEnabled).equals(recordRecord.getField("BXI_ENABLED").getString()))
					{
						masterDataSet.setString("BXI_ENABLED", recordRecord.getField("BXI_ENABLED").getString());
						masterDataSet.setString("BOX_PROG",
								recordRecord.getField("PROGRESS").getString());
						masterDataSet.setString("EGN_STR", recordRecord
								.getField("EGN_STR").getString());
						masterDataSet.setBigDecimal("SAT_ID", recordRecord
								.getField("SAT_ID").getNumber());
						masterDataSet.setString("SAT_NUM", recordRecord
								.getField("SAT_NUM").getString());
						masterDataSet.setBigDecimal("PROD_CLS_ID",
								recordRecord.getField("PROD_CLS_ID").getNumber());
						masterDataSet.setString("PROD_CLS_CODE", recordRecord
								.getField("PROD_CLS_CODE").getString());
						masterDataSet.setString("PROD_NAME", recordRecord
								.getField("PROD_NAME").getString());
						masterDataSet.setString("UID_ADOPTED", recordRecord
								.getField("UID_ADOPTED").getString());
						masterDataSet.setString("EDITION", recordRecord
								.getField("EDITION").getString());
						masterDataSet.setBigDecimal("COLOR_ID", recordRecord
								.getField("COLOR_ID").getNumber());

						detailRecordSet = ((RecordSet[]) recordSetArrayHolder
								.value)[1];
						if (detailRecordSet != null) {
							// empty() followed by reset() clears the set before loading the rows
							// from the server.
							detailDataSet.empty();
							detailDataSet.reset();
							DataSetHelper.loadFromRecordSet(detailDataSet,
									detailRecordSet);
						}
						bxiRecordSet = ((RecordSet[]) recordSetArrayHolder
								.value)[2];
						if (bxiRecordSet != null) {
							bxiDataSet.empty();
							bxiDataSet.reset();
							DataSetHelper.loadFromRecordSet(bxiDataSet,
									bxiRecordSet);
						}
					} else
						throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
								new Object[] {
										DataModel.getDefault().getCaption("BOX"),
										proposedValue.toString() }));
				}
			}

			showDetailStatus();
		}
	}

	private class MasterDataSetBoxKindColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Changing the box kind discards the details and every box- and product-derived master
		 * column, because a box loaded for the old kind may not fit the new one.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {

			detailDataSet.deleteAllRows();
			auxTdDataSet.deleteAllRows();
			dataSet.setAssignedNull("BXI_ENABLED");
			dataSet.setAssignedNull("BOX_PROG");
			dataSet.setAssignedNull("PROD_CLS_ID");
			dataSet.setAssignedNull("PROD_CLS_CODE");
			dataSet.setAssignedNull("PROD_ID");
			dataSet.setAssignedNull("PROD_CODE");
			dataSet.setAssignedNull("PROD_NAME");
			dataSet.setAssignedNull("UID_ADOPTED");
			dataSet.setAssignedNull("SAT_ID");
			dataSet.setAssignedNull("SAT_NUM");
			dataSet.setAssignedNull("EGN_STR");
			dataSet.setAssignedNull("COLOR_ID");
			dataSet.setAssignedNull("EDITION");

			showRowStatus();
		}
	}

	private class MasterDataSetBoxRsnColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			filterCodes(value.toString());
			// A reason of R links the note to GRN documents and D links it to GDN; any other
			// reason clears REL_DOC_TYPE.
			if (value.toString().equals("R"))
				dataSet.setString("REL_DOC_TYPE", "GRN");
			else if (value.toString().equals("D"))
				dataSet.setString("REL_DOC_TYPE", "GDN");
			else
				dataSet.setAssignedNull("REL_DOC_TYPE");
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			// New notes take their unit from the OWNER_* entries of the consumer environment;
			// UID_ENABLED starts as "F" and BOX_KIND starts as the frame's boxKind.
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_NAME"));
			dataSet.setString("UID_ENABLED", "F");
			dataSet.setString("BOX_KIND", boxKind);
		}
	}

	private class MasterDataSetLocNumColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant proposedValue)
				throws Exception {
			// While adjusting is set, location validation is skipped entirely, so LOC_ID is left
			// as it is.
			if (adjusting)
				return;
			// An empty location number is stored as an assigned null, and LOC_ID is cleared along
			// with it.
			if (proposedValue.getString().length() == 0) {
				proposedValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("LOC_ID");
			} else {
				// A record chosen in the location selector is reused when its LOC_NUM matches;
				// otherwise the location is looked up within the current WAREH_ID.
				if (locRecord == null
						|| !locRecord.getField("LOC_NUM").getString().equals(
								proposedValue.getString())) {
					Location locationStub;
					VariantHolder recordSetHolder;
					VariantHolder errorHolder;

					locationStub = (Location) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Location.class);
					recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					errorHolder = new VariantHolder();
					try {
						if (!locationStub.get(dataSet.getBigDecimal("WAREH_ID"),
								proposedValue.getString(), recordSetHolder,
								errorHolder))
							throw new Exception((String) errorHolder.value);
						locRecord = ((RecordSet) recordSetHolder
								.value).getRecord(0);
					} catch (Exception ex) {
						// Lookup errors are rethrown with code 1004 and tied to locNumField, so
						// the error points at the location field.
						throw new DataAwareException(
								1004, ex.getMessage(),
								column, locNumField);
					}
				}

				dataSet.setBigDecimal("LOC_ID",
						locRecord.getField("LOC_ID").getNumber());
				// The cached location is cleared after use so a stale selection is never applied
				// to a later entry.
				locRecord = null;
			}
		}
	}

	private class MasterDataSetLocNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected;
			Variant variant;

			if ((selected = LocationSelectDialog.select(BoxNoteFrame.this,
					dataSet.getBigDecimal("WAREH_ID"), null, false, false)) == null)
				return null;
			locRecord = selected.getRecord(0);
			variant = new Variant(Variant.STRING);
			variant.setString(selected.getRecord(0).getField("LOC_NUM")
					.getString());
			return variant;
		}
	}
}
