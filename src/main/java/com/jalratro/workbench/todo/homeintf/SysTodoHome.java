package com.jalratro.workbench.todo.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.math.BigDecimal;

/**
 * A waiter whose documents can wait for someone's action ("to do"): it counts them.
 */
public interface SysTodoHome {
    /**
     * param: Object[] whose [1] is the owner (unit) id; todoType: what is waited for (e.g. "..._TO_CHECK");
     * ids: the units (warehouses, shops ...) the user may act for, null for all. Gives the number of
     * documents in count and the condition tree (encoded) that lists them in filter.
     */
    boolean enquireTodo(Object param, String todoType, BigDecimal[] ids, VariantHolder<Integer> count,
            VariantHolder<String> filter, VariantHolder<String> message);
}
