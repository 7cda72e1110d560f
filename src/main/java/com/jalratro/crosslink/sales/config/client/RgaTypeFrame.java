/*
 * Maintains RGA_TYPE records in a single-table grid, where each row holds a code, a description, a
 * GBA type chosen from a pick list and an active flag chosen from a BOOLEAN system-code pick list.
 * The constructor builds the columns and two empty pick-list datasets. prepareData fetches the
 * BOOLEAN codes and the GBA type list over RMI, and prepared loads them into those datasets.
 * checkPrivileges sets permission flags from RGA_TYPE_* codes, and validateData rejects an empty
 * code, description or GBA type but fills in an empty active flag.
 */
package com.jalratro.crosslink.sales.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.GbaType;
import com.jalratro.crosslink.sales.config.intf.RgaType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class RgaTypeFrame extends SingleDataSetFrame {
  private StorageDataSet sysCodeDataSet;

  private StorageDataSet gbaTypeDataSet;

  public RgaTypeFrame() {
    // initColumns runs before pack, so the columns and the pane size are set before layout.
    initColumns();
    advancedFilterModeEnabled = false;
    pack();
  }

  private void initColumns() {
    // Both datasets stay empty until prepared loads them; the pick-list descriptors below keep
    // references to these objects.
    this.gbaTypeDataSet = new StorageDataSet();
    this.sysCodeDataSet = new StorageDataSet();
    Column c1 = new Column();
    c1.setHeaderForeground(SystemColor.activeCaption);
    c1.setModel("RGA_TYPE.RGA_TYPE");
    Column c2 = new Column();
    c2.setHeaderForeground(SystemColor.activeCaption);
    c2.setModel("RGA_TYPE.DESCRIPTION");
    Column c3 = new Column();
    c3.setVisible(0);
    c3.setModel("RGA_TYPE.GBA_TYPE");
    Column c9 = new Column();
    c9.setHeaderForeground(SystemColor.activeCaption);
    // Choosing a description writes the chosen row's GBA_TYPE into this row's GBA_TYPE column
    // (c3); the final true makes the pick list enforce that the value exists in gbaTypeDataSet.
    c9.setPickList(new PickListDescriptor(this.gbaTypeDataSet,
        new String[] {"GBA_TYPE"}, new String[] {"DESCRIPTION"},
        new String[] {"GBA_TYPE"}, "DESCRIPTION",
        true));
    c9.setModel("GBA_TYPE.GBA_TYPE_DESC");
    Column c7 = new Column();
    c7.setVisible(0);
    c7.setModel("RGA_TYPE.ACTIVE");
    Column c8 = new Column();
    // The chosen system code's CODE goes into ACTIVE (c7) while its DESCRIPTION is shown.
    c8.setPickList(new PickListDescriptor(this.sysCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ACTIVE"}, "DESCRIPTION", true));
    c8.setHeaderForeground(SystemColor.activeCaption);
    c8.setModel("SYS_CODE_DESC.ACTIVE_DESC");
    dataSet.setColumns(new Column[] {c1, c2, c3, c9, c7, c8});
    // Sized in row heights; a row height of 20 gives a 600 by 300 pane.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 15));
    setTitle(DataModel.getDefault().getCaption("RGA_TYPE"));
  }

  protected Object prepareData() throws Exception {
    this.entityClass = RgaType.class;
    this.keyColumns = new String[] {"RGA_TYPE"};
    this.uniqueColumns = new String[] {"RGA_TYPE"};
    this.refreshWhenOpened = true;
    RecordSet[] rss = new RecordSet[2];
    VariantHolder rs = new VariantHolder();
    VariantHolder m = new VariantHolder();
    // The holder must carry an empty TransientRecordSet before the remote call, which fills it on
    // success.
    rs.value = new TransientRecordSet();
    // The BOOLEAN codes are fetched before the remote list, so a failed list call throws after
    // that fetch has already run; the array is filled out of order, but prepared reads it only by
    // index.
    rss[1] = SysCodeHelper.getRecordSet("BOOLEAN");
    GbaType gbaType = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(GbaType.class);
    // A false result means failure, and m.value supplies the RemoteException message.
    boolean rt = gbaType.list(null, rs, m);
    if (!rt) {
      throw new RemoteException((String) m.value);
    }
    rss[0] = (RecordSet) rs.value;
    return rss;
  }

  protected void prepared(Object result) {
    // Expects prepareData's array: index 0 holds GBA types and index 1 holds BOOLEAN codes.
    RecordSet[] rss = (RecordSet[]) result;
    DataSetHelper.loadFromRecordSet(this.gbaTypeDataSet, rss[0]);
    DataSetHelper.loadFromRecordSet(this.sysCodeDataSet, rss[1]);
  }

  protected void checkPrivileges() throws Exception {
    // The holder is shared by all four checks and is not read afterwards.
    VariantHolder m = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "RGA_TYPE_VIEW",
        Global.UNKNOWN_ID, m);
    this.canInsert = SysUserPaHelper.validate(null, "RGA_TYPE_ADD",
        Global.UNKNOWN_ID, m);
    this.canModify = SysUserPaHelper.validate(null, "RGA_TYPE_MODIFY",
        Global.UNKNOWN_ID, m);
    this.canDelete = SysUserPaHelper.validate(null, "RGA_TYPE_DELETE",
        Global.UNKNOWN_ID, m);
  }

  protected void validateData(ReadWriteRow r,
      ReadRow oldRow) throws Exception {
    // Checks run in column order; the first empty field stops validation with an exception.
    if (r.getString("RGA_TYPE").length() == 0) {
      throw new ColumnRequiredException(r.getColumn("RGA_TYPE"), listTable);
    } else if (r.getString("DESCRIPTION").length() == 0) {
      throw new ColumnRequiredException(r.getColumn("DESCRIPTION"), listTable);
    } else if (r.getString("GBA_TYPE").length() == 0) {
      // The exception names the raw GBA_TYPE column, which the pick list fills.
      throw new ColumnRequiredException(r.getColumn("GBA_TYPE"), listTable);
    } else if (r.getString("ACTIVE").length() == 0) {
      // an empty flag defaults to active
      r.setString("ACTIVE", "T");
    }
  }
}
