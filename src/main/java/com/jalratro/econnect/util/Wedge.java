/*
 * A single-method hook; WedgeManager creates implementations with their no-argument constructor
 * and calls run with the point's key.
 */
package com.jalratro.econnect.util;

/**
 * A plug-in hook run by WedgeManager at a point of a waiter, inside the waiter's call and
 * transaction. key is what the waiter passes for that point (usually the document key); a
 * thrown exception fails the waiter's operation.
 */
public interface Wedge {
    Object run(Object key) throws Exception;
}
