package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JLabel;

public class GoodsDeliveryNoteFrame

	extends MasterDetailFrame {

	private JLabel infoLabel;

	private ProductInputPanel productInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JdbTextField locField;

	private Record selectedUnitRecord = null;

	private Record locRecord = null;

	private Record rcvUnitRecord = null;

	private Record rcvWarehRecord = null;

	private PriceValue priceValue = new PriceValue();

	private String cachedKey = null;

	private String cpdMode = "";

	private boolean limitedAddRights = false;

	private HashMap<String, ArrayList<String>> actionRights = new HashMap<String, ArrayList<String>>();



	private class MasterDataSetLocNumColumnChangeListener
		extends ColumnChangeAdapter {
		/**
		 * Runs before LOC_NUM is stored. An empty entry clears both LOC_NUM and LOC_ID. If
		 * selectedUnitRecord is set, a non-empty entry is accepted without looking up or setting
		 * LOC_ID.
		 */
		public void validate(DataSet ds, Column column, Variant newValue) throws DataException, RemoteException, Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("LOC_ID");
			} else if (selectedUnitRecord == null) {

				// locRecord is reused only when the custom-edit dialog just filled it with the
				// same LOC_NUM. Otherwise the location is fetched for the current WAREH_ID, so a
				// typed value is always checked on the server.
				if (locRecord == null || !locRecord.getField("LOC_NUM").getString().equals(newValue.getString())) {


					Location l = (Location) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Location.class);

					VariantHolder data = new VariantHolder();
					data.value = new TransientRecordSet();
					VariantHolder information = new VariantHolder();
					try {
						if (l.get(ds.getBigDecimal("WAREH_ID"), newValue.getString(), data, information)) {
							locRecord = ((RecordSet)data.value).getRecord(0);
						} else
							throw new Exception((String)information.value);
					} catch (Exception e) {
						// Any lookup failure, including a "not found" message taken from
						// information, is rethrown as a data-aware error tied to locField.
						throw new DataAwareException(1004, e.getMessage(), column, locField);
					}
				}

				ds.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID").getNumber());

				// Cleared after each use so the next typed value cannot match an old dialog pick.
				locRecord = null;
			}

		}
	}

	private class MasterDataSetLocNumColumnCustomEditListener
		implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet rs;

			if ((rs = LocationSelectDialog.select(GoodsDeliveryNoteFrame.this,
					ds.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
				// Holding the picked record lets validate skip the server lookup when the returned
				// LOC_NUM arrives unchanged.
				locRecord=rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(locRecord.getField("LOC_NUM").getString());
				return v;
			} else
				return null;
		}
	}

	private class MasterDataSetRcvUnitCodeColumnChangeListener
		extends ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant newValue) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
				refreshInputPanels();
		}
		public void validate(DataSet ds, Column column, Variant newValue) throws Exception, DataSetException {
			// If the user declines to clear the detail lines, the old code is written back into
			// newValue and nothing else changes.
			if (!clearDetailIfChanged(DataModel.getDefault().getCaption("RCV_UNIT.RCV_UNIT_CODE"))) {
				newValue.setString(ds.getString("RCV_UNIT_CODE"));
				return;
			}
			// A receiving warehouse belongs to a receiving unit, so any change of unit clears it
			// first.
			ds.setAssignedNull("RCV_WAREH_CODE");
			if (newValue.getString().toString().length() == 0) {

				newValue.setNull(1);
				ds.setAssignedNull("RCV_UNIT_ID");
				ds.setAssignedNull("RCV_UNIT_NAME");

			} else {

				// Shipping to one's own unit copies UNIT_ID and UNIT_NAME without a lookup.
				if (newValue.getString().equals(ds.getString("UNIT_CODE"))){
					ds.setBigDecimal("RCV_UNIT_ID", ds.getBigDecimal("UNIT_ID"));
					ds.setString("RCV_UNIT_NAME", ds.getString("UNIT_NAME"));

				} else {

					if (rcvUnitRecord==null || !rcvUnitRecord.getField("UNIT_CODE").getString().equals(newValue.getString())) {

						VariantHolder data = new VariantHolder();
						data.value = new TransientRecordSet();
						VariantHolder information = new VariantHolder();
						if (SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),newValue.toString(),null,true,GoodsDeliveryNoteFrame.this,data,information)) {

							rcvUnitRecord = ((RecordSet)data.value).getRecord(0);
							// The stored code is replaced by the looked-up UNIT_NUM, so what the
							// user typed is normalised before it is saved.
							newValue.setString(rcvUnitRecord.getField("UNIT_NUM").getString());
						} else
							throw new Exception((String)information.value);
					}

					ds.setBigDecimal("RCV_UNIT_ID",rcvUnitRecord.getField("UNIT_ID").getNumber());
					ds.setString("RCV_UNIT_NAME", rcvUnitRecord.getField("UNIT_NAME").getString());
					// Cleared after use, as with locRecord, so only an immediate dialog pick is
					// trusted.
					rcvUnitRecord = null;
				}

			}

			// Resets the cached product class so prices are worked out again for the new receiver.
			priceValue.prodClsId = null;
		}
	}
	private class MasterDataSetRcvUnitCodeColumnCustomEditListener
		implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet rs;
			boolean cpdByUnit = false;
			// Unit-based rights filtering applies in both the unit-only and the unit-and-warehouse
			// modes.
			if (cpdMode.equals("CPD_UNIT") || cpdMode.equals("CPD_UNIT AND WAREHOUSE"))
				cpdByUnit = true;
			// DELIV_MODE chooses the kind of unit offered: OTHR gives PT, DIPR gives VD, and any
			// other mode gives VE. A null DELIV_MODE would throw here.
			String unitType = "VE";
			String delivMode = ds.getString("DELIV_MODE");
			if(delivMode.equals("OTHR"))
				unitType = "PT";
			else if(delivMode.equals("DIPR"))
				unitType = "VD";


			// The right name is passed only under unit-based control, and then only when add
			// rights are unlimited or the GOODS_DELIVERY_NOTE_ADD list holds Global.GLOBAL_ID.
			// When limitedAddRights is true that key must be present, or get returns null and
			// contains throws.
			if ((rs = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this, ds.getBigDecimal("UNIT_ID"),unitType,null,false,true,cpdByUnit && (!limitedAddRights || actionRights.get("GOODS_DELIVERY_NOTE_ADD").contains(Global.GLOBAL_ID)) ? "GOODS_DELIVERY_NOTE_ADD":null)) != null) {
				rcvUnitRecord=rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(rs.getRecord(0).getField("UNIT_CODE").getString());
				return v;
			} else
				return null;
		}
	}

	private class MasterDataSetRcvWarehCodeColumnChangeListener
		extends ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant oldValue) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				refreshInputPanels();
			}
		}
		public void validate(DataSet ds, Column column, Variant newValue) throws Exception, DataSetException {
			if (newValue.getString().toString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("RCV_WAREH_ID");
				ds.setAssignedNull("RCV_WAREH_NAME");
			} else {
				// Compares the stored UNIT_CODE with the new value. A dialog pick therefore skips
				// the lookup only while the code is unchanged.
				if (rcvWarehRecord==null || !rcvWarehRecord.getField("UNIT_CODE").getString().equals(newValue.getString())) {
					VariantHolder data = new VariantHolder();
					data.value = new TransientRecordSet();
					VariantHolder information = new VariantHolder();

					// The lookup is limited to "WH" units under the current RCV_UNIT_ID, so a
					// receiving unit must be set first.
					if (SysUnitHelper.get(ds.getBigDecimal("RCV_UNIT_ID"),newValue.toString(),"WH",true,GoodsDeliveryNoteFrame.this,data,information)) {

						rcvWarehRecord = ((RecordSet)data.value).getRecord(0);
						newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
					} else
						throw new Exception((String)information.value);
				}
				ds.setBigDecimal("RCV_WAREH_ID",rcvWarehRecord.getField("UNIT_ID").getNumber());
				ds.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME").getString());
				rcvWarehRecord = null;
			}
		}
	}
	private class MasterDataSetRcvWarehCodeColumnCustomEditListener
		implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet rs;
			if ((rs = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this, ds.getBigDecimal("RCV_UNIT_ID"),"WH",null,false,true)) != null) {
				rcvWarehRecord=rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(rs.getRecord(0).getField("UNIT_CODE").getString());
				return v;
			} else
				return null;
		}
	}

}
