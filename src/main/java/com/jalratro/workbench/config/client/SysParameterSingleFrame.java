/*
 * Edits the global system parameters in one grid, where only PARM_VALUE can be changed and the id
 * and description are read-only. prepareData gives the base frame SysParameter as the entity and
 * PARM_ID as the key, and asks for fresh rows each time the frame opens. After a save, afterSave
 * clears the values the client keeps.
 */
package com.jalratro.workbench.config.client;

import com.borland.dx.dataset.Column;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.config.intf.SysParameter;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

/**
 * The global system parameters (SYS_PARAMETER): the code defines them, the installation sets their values.
 */
public class SysParameterSingleFrame extends SingleDataSetFrame {
    public SysParameterSingleFrame() {
        Column parmId = new Column();
        parmId.setModel("SYS_PARAMETER.PARM_ID");
        parmId.setReadOnly(true);
        Column parmValue = new Column();
        parmValue.setModel("SYS_PARAMETER.PARM_VALUE");
        Column description = new Column();
        description.setModel("SYS_PARAMETER.DESCRIPTION");
        description.setReadOnly(true);
        // The order of this array is the grid's column order. Each model string ties its column to
        // a SYS_PARAMETER field.
        dataSet.setColumns(new Column[] {parmId, parmValue, description});
        setTitle(DataModel.getDefault().getCaption("SYS_PARAMETER"));
        pack();
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder<String> message = new VariantHolder<String>();
        // canModify follows the SYS_PARAMETER_MODIFY privilege. The server's flush checks the same
        // privilege again, so a save without it is also refused there.
        canModify = SysUserPaHelper.validate(null, "SYS_PARAMETER_MODIFY", Global.UNKNOWN_ID, message);
    }

    protected Object prepareData() throws Exception {
        entityClass = SysParameter.class;
        // PARM_ID alone identifies a row when changes are saved.
        keyColumns = new String[] {"PARM_ID"};
        refreshWhenOpened = true;
        return null;
    }

    /** The client's kept values are read again, so its screens use the saved values. */
    protected void afterSave() {
        SysParameterHelper.clear();
    }
}
