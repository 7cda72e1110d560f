/*
 * Client wrappers around the server's SysUserPa checks that turn call failures into a false
 * result, with formatted text in message. validate also remembers, per thread, the text of the
 * first refusal. refusal() hands that text over and clears it, so a caller can run several checks
 * and report one reason afterwards.
 */
package com.jalratro.workbench.security.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.intf.SysUserPa;

import java.math.BigDecimal;

/**
 * Privilege checks from the client: they ask the server (SysUserPa) and never throw; a failed call
 * counts as a refusal with its text in message.
 */
public final class SysUserPaHelper {
    private SysUserPaHelper() {
    }

    /**
     * A fresh proxy on the default consumer's session is built for every call; nothing is cached.
     */
    private static SysUserPa stub() {
        return new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUserPa.class);
    }

    /** The message of the first check refused on this thread since refusal() last took it. */
    private static final ThreadLocal<Object> refused = new ThreadLocal<Object>();

    /** Whether user (null: the logged-in user) holds privId for unitId (Global.UNKNOWN_ID: any unit). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean validate(Object user, String privId, BigDecimal unitId, VariantHolder message) {
        boolean held;
        try {
            held = stub().validate(user, privId, unitId, message);
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            held = false;
        }
        // Only the first refusal is kept: later ones leave the stored text alone until refusal()
        // clears it. With a null message nothing is stored.
        if (!held && message != null && refused.get() == null) {
            refused.set(message.value);
        }
        return held;
    }

    /** Takes the message of the first check validate() refused on this thread since the last call (null: none). */
    public static String refusal() {
        Object message = refused.get();
        // Removing the value, instead of keeping it, rearms recording for the next refusal on this
        // thread.
        refused.remove();
        return (String) message;
    }

    /** Whether privId is held; unlimited.value tells if for every unit, else unitIds.value lists them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean examine(Object user, String privId, VariantHolder unlimited, VariantHolder unitIds,
            VariantHolder message) {
        try {
            // Unlike validate, a refusal here is not recorded for refusal().
            return stub().examine(user, privId, unlimited, unitIds, message);
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
