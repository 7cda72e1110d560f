/*
 * Adds two remote calls to the inherited listing: a read-only lookup keyed by partner, item,
 * amount and currency abbreviation, and a committing update on one current account for a book
 * date.
 */
package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;

public interface AccountReceivableBlo extends EntityListable {
    /**
     * Matches go back through mrResult; the boolean only reports the outcome.
     */
    @TxMode(TxMode.READ)
    public boolean listByItem(BigDecimal mnPartnerId, BigDecimal mnItemId,
                              String msItemAbbr, BigDecimal mnAmount,
                              String msCurrencyAbbr, VariantHolder<Object> mrResult,
                              VariantHolder<String> mrMessage)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean balanceOut(BigDecimal mnCaId, BigDecimal mnAmount,
                              Date mdBookDate, Object mrData,
                              VariantHolder<String> mrMessage)
            throws RemoteException;
}
