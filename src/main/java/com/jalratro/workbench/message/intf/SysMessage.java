package com.jalratro.workbench.message.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * Messages to users (SYS_MESSAGE: MSG_SN, MSG_ID the kind, OWNER_ID, UNIT_ID, USER_ID the receiver,
 * CONTENT, OBJ_KEY naming the object such as "UNIT_ID=1;SAN_NUM=2", SEND_TIME, READ_FLAG). A kind's text
 * is the dictionary sentence of its MSG_ID; its receivers subscribe in SYS_MSG_SUB (MSG_ID, OWNER_ID, USER_ID).
 */
public interface SysMessage {
    /** The session user's messages matching condition, newest first. */
    @TxMode(TxMode.READ)
    boolean list(Object condition, VariantHolder<Object> records, VariantHolder<String> message);
}
