package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.CollectionRegister;

/**
 * <p>
 * Description: Component interface for bean: CollectionRegister
 * </p>
 */
public interface CollectionRegisterHome extends CollectionRegister {
}
