package com.jalratro.crosslink.customer.deposit.homeintf;

import com.jalratro.crosslink.customer.deposit.intf.DepositTxGateway;

/**
 * 
 * 底层交易
 *
 */
public interface DepositTxGatewayHome extends DepositTxGateway {

}
