/*
 * Declares one interface that joins the PurchaseApplication and SysTodoHome contracts and adds
 * five operations on a vendor's status.
 */
package com.jalratro.crosslink.purchase.application.homeintf;

import com.jalratro.crosslink.purchase.application.intf.PurchaseApplication;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface PurchaseApplicationHome
        extends PurchaseApplication, SysTodoHome {
    /**
     * Each vendor operation takes the vendor ID as an Object, returns a boolean, and passes a
     * string back through the VariantHolder; all five are marked TxMode.COMMIT.
     */
    @TxMode(TxMode.COMMIT)
    public boolean venderChecked(Object venderID, VariantHolder<String> ret);

    @TxMode(TxMode.COMMIT)
    public boolean venderUnchecked(Object venderID, VariantHolder<String> ret);

    @TxMode(TxMode.COMMIT)
    public boolean venderClosed(Object venderID, VariantHolder<String> ret);

    @TxMode(TxMode.COMMIT)
    public boolean venderReused(Object venderID, VariantHolder<String> ret);

    @TxMode(TxMode.COMMIT)
    public boolean venderAbolished(Object venderID, VariantHolder<String> ret);
}
