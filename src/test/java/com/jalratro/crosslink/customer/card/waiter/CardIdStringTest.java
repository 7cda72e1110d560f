/*
 * Logs in as SA over the remote client and gets Card and SysPersonnelOfType stubs through
 * RMIProxy. It turns card number T2426001 into an id string and back to a key, then asks for SA as
 * personnel of type EM. Each remote call returns a boolean and writes its message into m, which
 * DocFixture.ok checks.
 */
package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * As shipped, SA logged in: the card writer's id string of a card (Card.getIdString) is read back
 * by the card reader to the same card (getKeyFromIdString), and SA is found as an employee, as the
 * customer screen checks its booker.
 */
public class CardIdStringTest {

    @Test
    public void cardWrittenIsReadBackAndSaIsAnEmployee() throws Exception {
        // The password comes from the sa.password system property, so a server with a different SA
        // password needs no code change.
        ClientSession sa = ServerFixture.login("SA", System.getProperty("sa.password", "Sa-12345"));
        Card cards = new RMIProxy(sa).newStub(Card.class);
        VariantHolder<String> id = new VariantHolder<String>(), m = new VariantHolder<String>();
        // getIdString fills id. The same holder m collects every call's message, so each
        // DocFixture.ok reads the message of the call just made.
        DocFixture.ok(m, cards.getIdString("T2426001", id, m));
        VariantHolder<Object> key = new VariantHolder<Object>();
        DocFixture.ok(m, cards.getKeyFromIdString(id.value, key, m));
        assertEquals("T2426001", key.value);
        DocFixture.ok(m, new RMIProxy(sa).newStub(SysPersonnelOfType.class).get("SA", "EM",
                new VariantHolder<Object>(new TransientRecordSet()), m));
    }
}
