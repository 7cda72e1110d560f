/*
 * Shows department store records in one editable table built on SingleDataSetFrame. The
 * constructor lays out the columns, including two pick lists: the level description fed by
 * levelSet and the gathering description fed by gatheringSet. prepareData names the entity and the
 * DPS_ID key and fetches the DPS_LVL and BOOLEAN system code sets in that order. prepared loads
 * them into the two sets in the same order. validateData requires an ID and a gathering
 * description, and checkPrivileges sets the view, add, modify and delete flags from four
 * permission codes.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.document.intf.DepartmentStore;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class DepartmentStoreFrame extends SingleDataSetFrame{

    public DepartmentStoreFrame() {
      buildView();
      pack();
    }

    protected void checkPrivileges() throws Exception {
      VariantHolder vh = new VariantHolder();
       
      // Each flag is set from its own permission code, and all four checks share one holder and
      // Global.UNKNOWN_ID.
      this.canView = SysUserPaHelper.validate(null, "DEPARTMENT_STORE_VIEW", Global.UNKNOWN_ID, vh);
      this.canInsert = SysUserPaHelper.validate(null, "DEPARTMENT_STORE_ADD", Global.UNKNOWN_ID, vh);
      this.canModify = SysUserPaHelper.validate(null, "DEPARTMENT_STORE_MODIFY", Global.UNKNOWN_ID, vh);
      this.canDelete = SysUserPaHelper.validate(null, "DEPARTMENT_STORE_DELETE", Global.UNKNOWN_ID, vh);
    }

    protected void prepared(Object data) throws Exception {
      RecordSet[] rs = (RecordSet[]) data;

      // The indexes must match prepareData: slot 0 holds the DPS_LVL codes for levelSet and slot 1
      // holds the BOOLEAN codes for gatheringSet. Swapping them would feed each pick list the
      // other's codes.
      DataSetHelper.loadFromRecordSet(this.levelSet, rs[0]);
      DataSetHelper.loadFromRecordSet(this.gatheringSet, rs[1]);
    }


    protected Object prepareData() throws Exception {
      super.entityClass = DepartmentStore.class;
      super.keyColumns = new String[] {"DPS_ID"};
      // The array order decides which set prepared loads into which pick list source.
      RecordSet[] sysCodeSets = new RecordSet[2];
      sysCodeSets[0] = SysCodeHelper.getRecordSet("DPS_LVL");
      sysCodeSets[1] = SysCodeHelper.getRecordSet("BOOLEAN");
      return sysCodeSets;
    }

    @Override
    protected void showStatus() {
      super.showStatus();
    }

    protected void validateData(ReadWriteRow data, ReadRow changedData) throws Exception {
      // The else-if reports only the first failing check, so an empty DPS_ID is reported ahead of
      // a null gathering description.
      if (data.getString("DPS_ID").length() == 0) {
        throw new ColumnRequiredException(data.getColumn("DPS_ID"), this.listTable);
      } else if (data.isNull("CPTR_GTHR_DESC")) {
        throw new ColumnRequiredException(data.getColumn("CPTR_GTHR_DESC"), this.listTable);
      }
    }


    private void buildView() {
      // Both sets are created before their pick list descriptors are built below, because each
      // descriptor holds the instance that prepared later fills.
      this.levelSet = new StorageDataSet();
      this.gatheringSet = new StorageDataSet();
      
      Column id = new Column();
      id.setHeaderForeground(SystemColor.activeCaption);
      id.setModel("DPS.DPS_ID");
      
      Column name = new Column();
      name.setModel("DPS.DPS_NAME");
      
      
      Column lvl = new Column();
      lvl.setVisible(0);
      lvl.setModel("DPS.DPS_LVL");
      
      Column lvlDesc = new Column();
      lvlDesc.setPickList(new PickListDescriptor(this.levelSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DPS_LVL"}, "DESCRIPTION", true));
      lvlDesc.setModel("SYS_CODE_DESC.DPS_LVL_DESC");
      
      Column acreage = new Column();
      acreage.setModel("DPS.ACREAGE");
     
      Column floors = new Column();
      floors.setModel("DPS.FLOORS");
      
      Column lkpAcr = new Column();
      lkpAcr.setModel("DPS.LKP_ACR");
      
      Column cptrGthr = new Column();
      cptrGthr.setVisible(0);
      cptrGthr.setModel("DPS.CPTR_GTHR");
      
      Column cptrGthrDesc = new Column();
      cptrGthrDesc.setHeaderForeground(SystemColor.activeCaption);
      // Picking a DESCRIPTION from the BOOLEAN codes in gatheringSet copies its CODE into
      // CPTR_GTHR, and the true argument restricts entries to listed values.
      cptrGthrDesc.setPickList(new PickListDescriptor(this.gatheringSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CPTR_GTHR"}, "DESCRIPTION", true));
      cptrGthrDesc.setModel("SYS_CODE_DESC.CPTR_GTHR_DESC");
      
      Column oprId = new Column();
      oprId.setModel("DPS.OPR_ID");
      oprId.setVisible(0);
      
      Column updTime = new Column();
      updTime.setModel("DPS.UPD_TIME");
      
      Column remarks = new Column();
      remarks.setModel("DPS.REMARKS");
      
      
      dataSet.setColumns(new Column[]{id,name,lvl,lvlDesc,acreage,floors,lkpAcr,cptrGthr,cptrGthrDesc,oprId,updTime,remarks});
      this.setTitle(DataModel.getDefault().getCaption("DPS"));
      // Sizes the table pane to 35 by 15 row heights; a row height of 20 gives 700 by 300 pixels.
      this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 35,this.listTable.getRowHeight() * 15));
    }
    
    /**
     * Source for the level pick list, filled from the DPS_LVL code set in prepared.
     */
    private StorageDataSet levelSet;
    private StorageDataSet gatheringSet;
}
