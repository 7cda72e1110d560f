/*
 * Sets up the own-account variant of the bill frame: 800 by 400 bounds, its caption, and
 * billOfSelf true before packing.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.jalratro.econnect.DataModel;

public class CurrentAccountBillFrame extends BaseCurrentAccountBillFrame {
    public CurrentAccountBillFrame() {
        this.setBounds(0, 0, 800, 400);
        this.setTitle(DataModel.getDefault().getCaption("CURRENT_ACCOUNT_BILL"));
        this.billOfSelf=true;
        this.pack();
    }
}
