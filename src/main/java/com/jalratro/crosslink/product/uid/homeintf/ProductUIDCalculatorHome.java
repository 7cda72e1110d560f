/*
 * Home interface for turning a map of product fields, a starting serial and a count into product
 * UID strings, marked TxMode.READ.
 */
package com.jalratro.crosslink.product.uid.homeintf;

import com.jalratro.econnect.plant.TxMode;

import java.util.HashMap;

public interface ProductUIDCalculatorHome {

    @TxMode(TxMode.READ)
    public String[] calculate(HashMap<String, String> aProductFields, int aSerial, int aCount)
    throws Exception;
}
