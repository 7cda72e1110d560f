/*
 * A read-only master-detail window for material arrival notes: the constructor sets the window
 * size and caption, checkPrivileges sets canView from one privilege check, and prepareData only
 * names the entity class and the two key columns for the base frame.
 */
package com.jalratro.crosslink.material.customersupply.client;

import com.jalratro.crosslink.material.customersupply.intf.MaterialArrivalNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

/**
 * Material arrival notes with their lines, as the import screen opens them to show a note (its
 * ShowMavAction). The notes are made and moved on elsewhere (that import, the receiving), so
 * this screen only views them; the columns are those the note's waiter returns.
 */
public class MaterialArrivalNoteFrame extends MasterDetailFrame {

  public MaterialArrivalNoteFrame() {
    setBounds(0, 0, 720, 660);
    setTitle(DataModel.getDefault().getCaption("MAV"));
  }

  protected void checkPrivileges() throws Exception {
    // The check runs against Global.UNKNOWN_ID rather than a particular unit, and the holder that
    // would carry a refusal text is created here and then dropped.
    canView = SysUserPaHelper.validate(null, "MATERIAL_ARRIVAL_NOTE_VIEW",
        Global.UNKNOWN_ID, new VariantHolder<String>());
  }

  protected Object prepareData() throws Exception {
    entityClass = MaterialArrivalNote.class;
    keyColumns = new String[] { "UNIT_ID", "MAV_NUM" };
    return null;
  }
}
