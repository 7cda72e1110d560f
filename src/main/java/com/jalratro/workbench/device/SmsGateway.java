/*
 * Connection is managed explicitly through connect, isConnected and disconnect, while send reports
 * the outcome of each message as its boolean.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.io.IOException;

/**
 * A gateway that sends text messages; send answers false with the reason in the message.
 */
public interface SmsGateway extends Device {

  void connect() throws IOException;

  boolean isConnected();

  void disconnect() throws IOException;

  boolean send(String toNumber, String content, VariantHolder<String> message);
}
