/*
 * Kept at run time so a method's transaction mode can be read by reflection; TxUnit maps READ to
 * autocommit connections and any other value to one manually committed transaction.
 */
package com.jalratro.econnect.plant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the server wraps a remote call of the annotated interface method in its TxUnit. The
 * annotation on the home interface wins over the one on the remote interface; a method without
 * one runs as COMMIT. Whatever the mode, an exception thrown by the call rolls back.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TxMode {
    /** 0: read-only call; no transaction is opened, each statement stands on its own. */
    int READ = 0;
    /** 1: one transaction, committed at the end unless TxUnit.setRollback() was called. */
    int COMMIT = 1;
    /** 2: as COMMIT; the method reports failure by throwing, which rolls back. */
    int THROW = 2;

    /**
     * One of READ, COMMIT or THROW; TxUnit treats every value other than READ the way it treats
     * COMMIT.
     */
    int value();
}
