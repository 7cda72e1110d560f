/*
 * Maintains CPR_TYPE records in a single-table grid, where each row holds a code, a description, a
 * CPN type chosen from a pick list and an active flag chosen from a BOOLEAN system-code pick list.
 * The constructor builds the columns and two empty pick-list datasets. prepareData then fetches
 * the CPN type list over RMI along with the BOOLEAN codes, and prepared loads both into those
 * datasets. checkPrivileges sets the four permission flags from CPR_TYPE_* privilege codes, and
 * validateData rejects a row whose code, description, CPN type or active flag is empty.
 */
package com.jalratro.crosslink.sales.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.CpnType;
import com.jalratro.crosslink.sales.config.intf.CprType;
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

public class CprTypeFrame extends SingleDataSetFrame {
  private StorageDataSet cpnTypeDataSet;

  private StorageDataSet sysCodeDataSet;

  public CprTypeFrame() {
    // initColumns runs before pack, so the columns and the list pane's preferred size are already
    // set when the frame is laid out.
    initColumns();
    advancedFilterModeEnabled = false;
    pack();
  }

  private void initColumns() {
    // Both pick-list datasets start empty and are filled only later in prepared; the descriptors
    // below keep references to these same objects.
    this.cpnTypeDataSet = new StorageDataSet();
    this.sysCodeDataSet = new StorageDataSet();
    Column c1 = new Column();
    c1.setHeaderForeground(SystemColor.activeCaption);
    c1.setModel("CPR_TYPE.CPR_TYPE");
    Column c2 = new Column();
    c2.setHeaderForeground(SystemColor.activeCaption);
    c2.setModel("CPR_TYPE.DESCRIPTION");
    Column c3 = new Column();
    c3.setVisible(0);
    c3.setModel("CPR_TYPE.CPN_TYPE");
    Column c9 = new Column();
    // Choosing a description copies the chosen row's CPN_TYPE into this row's CPN_TYPE column
    // (c3); the final true makes the pick list enforce that the value exists in cpnTypeDataSet.
    c9.setPickList(new PickListDescriptor(this.cpnTypeDataSet,
        new String[] {"CPN_TYPE"}, new String[] {"DESCRIPTION"},
        new String[] {"CPN_TYPE"}, "DESCRIPTION",
        true));
    c9.setCalcType(3);
    c9.setModel("CPN_TYPE.CPN_TYPE_DESC");
    Column c7 = new Column();
    c7.setVisible(0);
    c7.setModel("CPR_TYPE.ACTIVE");
    Column c8 = new Column();
    c8.setHeaderForeground(SystemColor.activeCaption);
    // Same scheme for the active flag: the chosen system code's CODE is written to ACTIVE (c7)
    // while its DESCRIPTION is shown.
    c8.setPickList(new PickListDescriptor(this.sysCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ACTIVE"}, "DESCRIPTION", true));
    c8.setModel("SYS_CODE_DESC.ACTIVE_DESC");
    dataSet.setColumns(new Column[] {c1, c2, c3, c9, c7, c8});
    // Sized in row heights so the pane follows the font; a row height of 20 gives a 600 by 300
    // pane.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 15));
    setTitle(DataModel.getDefault().getCaption("CPR_TYPE"));
  }

  protected Object prepareData() throws Exception {
    this.entityClass = CprType.class;
    this.keyColumns = new String[] {"CPR_TYPE"};
    this.uniqueColumns = new String[] {"CPN_TYPE"};
    this.refreshWhenOpened = true;
    RecordSet[] rss = new RecordSet[2];
    VariantHolder rs = new VariantHolder();
    VariantHolder m = new VariantHolder();
    CpnType cpaType = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(CpnType.class);
    // The holder must carry an empty TransientRecordSet before the call; on success it holds the
    // fetched rows, which are cast back below.
    rs.value = new TransientRecordSet();
    // A false result means the call failed, and the message left in m.value becomes the
    // RemoteException text.
    boolean rt = cpaType.list(null, rs, m);
    if (!rt) {
      throw new RemoteException((String) m.value);
    }
    rss[0] = (RecordSet) rs.value;
    // Index order matters, because prepared loads rss[0] into cpnTypeDataSet and rss[1] into
    // sysCodeDataSet.
    rss[1] = SysCodeHelper.getRecordSet("BOOLEAN");
    return rss;
  }

  protected void prepared(Object result) {
    // Expects the two-element array built by prepareData.
    RecordSet[] rss = (RecordSet[]) result;
    DataSetHelper.loadFromRecordSet(this.cpnTypeDataSet, rss[0]);
    DataSetHelper.loadFromRecordSet(this.sysCodeDataSet, rss[1]);
  }

  protected void checkPrivileges() throws Exception {
    // One holder is shared by all four checks; each call may overwrite it, and its content is not
    // read here.
    VariantHolder m = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "CPR_TYPE_VIEW",
        Global.UNKNOWN_ID, m);
    this.canInsert = SysUserPaHelper.validate(null, "CPR_TYPE_ADD",
        Global.UNKNOWN_ID, m);
    this.canModify = SysUserPaHelper.validate(null, "CPR_TYPE_MODIFY",
        Global.UNKNOWN_ID, m);
    this.canDelete = SysUserPaHelper.validate(null, "CPR_TYPE_DELETE",
        Global.UNKNOWN_ID, m);
  }

  protected void validateData(ReadWriteRow r,
      ReadRow oldRow) throws Exception {
    // Fields are checked in column order, and only the first empty one is reported.
    if (r.getString("CPR_TYPE").length() == 0) {
      throw new ColumnRequiredException(r.getColumn("CPR_TYPE"), listTable);
    } else if (r.getString("DESCRIPTION").length() == 0) {
      throw new ColumnRequiredException(r.getColumn("DESCRIPTION"), listTable);
    } else if (r.getString("CPN_TYPE").length() == 0) {
      // Reports against CPN_TYPE_DESC, the pick-list column the user edits, since CPN_TYPE itself
      // is filled by that pick list.
      throw new ColumnRequiredException(r.getColumn("CPN_TYPE_DESC"), listTable);
    } else if (r.getString("ACTIVE").length() == 0) {
      throw new ColumnRequiredException(r.getColumn("ACTIVE_DESC"), listTable);
    }
  }
}
