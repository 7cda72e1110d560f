/*
 * Builds a read-only browse window listing rate figures per vendee and product class. Construction
 * defines ten columns and hides the editing buttons. prepareData returns two code tables, which
 * prepared then loads into local datasets. checkPrivileges grants viewing only, and listEntity
 * fetches rows through a remote SalesRtRate stub. prepareConditions attaches pickers so the vendee
 * number and product class code filters can be filled from selection dialogs.
 */
package com.jalratro.crosslink.sales.returnable.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sales.returnable.intf.SalesRtRate;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;

public class SalesRtRateFrame extends SingleDataSetFrame {
	/**
	 * Both datasets are created in initColumns and filled in prepared from the BOOLEAN and PS_ROLE
	 * code tables.
	 */
	private StorageDataSet booleanCodes;
	private StorageDataSet roleCodes;

	/**
	 * 构造器
	 */
	public SalesRtRateFrame() {
		// A failure during column setup is only printed, so the frame is still packed with
		// whatever columns were set.
		try {
			this.initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();

	}


	private void initColumns() throws Exception {
		booleanCodes = new StorageDataSet();
		roleCodes = new StorageDataSet();
		Column column;

		// The id columns are hidden, so users see the numbers, names and the four rate columns.
		column = new Column();
		column.setVisible(0);
		column.setModel("PSA.VENDEE_ID");

		Column column1 = new Column();
		column1.setModel("VENDEE.VENDEE_NUM");

		Column column2 = new Column();
		column2.setModel("VENDEE.VENDEE_NAME");

		Column column3 = new Column();
		column3.setVisible(0);
		column3.setModel("PROD_CLS.PROD_CLS_ID");

		Column column4 = new Column();
		column4.setModel("PROD_CLS.PROD_CLS_CODE");

		Column column5 = new Column();
		column5.setModel("PROD_CLS.PROD_NAME");

		Column column6 = new Column();
	    column6.setModel("PSA.DFLT_RTNA_RATE");

	    Column column7 = new Column();
	    column7.setModel("PSA_RTR.PSA_RTNA_RATE");

	    Column column8 = new Column();
	    column8.setModel("PROD_RTR.PROD_RTNA_RATE");

	    Column column9 = new Column();
	    column9.setModel("PSA_RTR.RTNA_RATE");

		dataSet.setColumns(new Column[] {column, column1, column2, column3,column4,column5,column6,column7,
						   column8,column9});
		this.setTitle(DataModel.getDefault().getCaption("SL_RTR"));
	    // The pane is sized by row height: with 20-pixel rows it requests 600 by 360.
	    this.listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 18));
	    // These buttons are hidden to match checkPrivileges, which denies insert, modify and
	    // delete.
	    this.newButton.setVisible(false);
	    this.saveButton.setVisible(false);
	    this.deleteButton.setVisible(false);
	    this.cancelButton.setVisible(false);
	    // This hides whatever component sits just after the cancel button, so reordering the
	    // toolbar would hide a different item.
	    this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(cancelButton)+1).setVisible(false);
	}

	@Override
	protected Object prepareData() throws Exception {
		entityClass = SalesRtRate.class;
		keyColumns = null;
		// The order matters, because prepared reads index 0 as the BOOLEAN codes and index 1 as
		// the PS_ROLE codes.
		return new RecordSet[] {SysCodeHelper.getRecordSet("BOOLEAN"),
				                SysCodeHelper.getRecordSet("PS_ROLE")
		};
	}

	@Override
	protected void prepared(Object retval) {
		RecordSet[] rsa = (RecordSet[]) retval;
		DataSetHelper.loadFromRecordSet(booleanCodes, rsa[0]);
		DataSetHelper.loadFromRecordSet(roleCodes, rsa[1]);
		// RTNA_RATE is kept out of both the condition and the sort lists, and the two lists share
		// one array.
		omitConditionItems = new String[] {"RTNA_RATE"};
		omitSortItems = omitConditionItems;
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();

		// Viewing depends on the SALES_RT_RATE_VIEW privilege checked against Global.UNKNOWN_ID.
		// The returned message text is not used.
		canView = SysUserPaHelper.validate(null, "SALES_RT_RATE_VIEW", Global.UNKNOWN_ID,
					 message);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	@Override
	protected Object listEntity(Object condition) throws Exception {
		VariantHolder mrk = new VariantHolder();
		VariantHolder result = new VariantHolder();
		// The result holder starts with an empty record set before the remote call.
		result.value = new TransientRecordSet();
		// A new stub is built on the default consumer's session for each listing.
		SalesRtRate entity = new RMIProxy(Consumer.
				getDefaultConsumer().getSession()).newStub(SalesRtRate.class);
		boolean ok = true;

		// On success the filled record set is returned. On failure the server's message is raised
		// as a RemoteException.
		if (entity.list(condition, result, mrk)) {
			return result.value;
		}
		else {
			throw new RemoteException((String) mrk.value);
		}
	}

	@Override
	protected void validateData(ReadWriteRow newData, ReadRow oldData) throws Exception {

	}

	@Override
	protected void prepareConditions() {
		// One picker serves both items. It fills data.value with a single code string, or with a
		// string array when several rows are chosen.
		ConditionItemsHelper.bindPicker(conditionItems,
                new String[] {
                "VENDEE_NUM", "PROD_CLS_CODE"
	}, new ConditionValuePickable() {
        public boolean pick(ConditionItem ci,
                            VariantHolder<Object> data) {
            Object value = null;
            String name = ci.name;
            // The owner id from the environment limits the vendee selection dialog to that owner's
            // units.
            BigDecimal ownerId = (BigDecimal) Consumer.
                               getDefaultConsumer().getEnv("OWNER_ID");

            if (name.equals("VENDEE_NUM")) {
                // This dialog selects units of kind VE. A null result leaves value null.
                RecordSet rs = SysOwnerUnitSelectDialog.select(
                        SalesRtRateFrame.this, ownerId, "VE", (String) null, true, true);

                if (rs != null) {
                    int count = rs.recordCount();

                    // Two or more picks become an array; picking A and B gives {A, B}. A single
                    // pick becomes a plain string.
                    if (count > 1) {
                        String[] values = new String[count];

                        for (int i = 0; i < count; ++i) {
                            values[i] = rs.getRecord(i).getField("UNIT_NUM").
                                               getString();
                        }

                        value = values;
                    } else {
                        value = rs.getRecord(0).getField("UNIT_NUM").getString();
                    }
                }
            }else if(name.equals("PROD_CLS_CODE")){
            	// A null result from the product class dialog also leaves value null.
            	RecordSet rs = ProductClassSelectDialog.select(
                        SalesRtRateFrame.this, null, true, false);
            	if(rs!=null){
            		int count = rs.recordCount();
            		if(count>1){
            			String[] values = new String[count];
                        for (int i = 0; i < count; ++i) {
                            values[i] = rs.getRecord(i).getField("PROD_CLS_CODE").getString();
                        }
                        value = values;
            		} else{
            			value = rs.getRecord(0).getField("PROD_CLS_CODE").getString();
            		}
            	}

            }

            // Returning false leaves data untouched, so a cancelled dialog keeps the earlier
            // condition value.
            if (value != null) {
                data.value = value;
            }
            return (value != null);
        }
    });

	}

}
