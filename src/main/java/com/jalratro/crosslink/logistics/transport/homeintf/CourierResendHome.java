/*
 * Exposes the courier resend contract as a home interface without adding members.
 */
package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.CourierResend;

public interface CourierResendHome extends CourierResend {
}
