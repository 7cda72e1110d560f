/*
 * Offers the shared codes of one type in a PickDialog, titled with the type's caption and showing
 * CODE and DESCRIPTION, and returns the picked rows or null.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;

import java.awt.Component;

/**
 * Chooses codes of one type: returns their rows (CODE, DESCRIPTION) or null when cancelled.
 */
public final class SysCodeSelectDialog {
    private SysCodeSelectDialog() {
    }

    public static RecordSet select(Component parent, String codeType, boolean multiple) {
        return PickDialog.pick(parent, DataModel.getDefault().getCaption(codeType),
            SysCodeHelper.getRecordSet(codeType), new String[] {"CODE", "DESCRIPTION"}, multiple);
    }
}
