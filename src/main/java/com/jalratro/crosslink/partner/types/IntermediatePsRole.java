package com.jalratro.crosslink.partner.types;

/**
 * Role codes stored in IPS_ROLE for an intermediate partnership.
 */
public interface IntermediatePsRole {
    String ID_STRING = "IPS_ROLE";

    String INTERMEDIATOR = "I";

    String EXECUTOR = "E";
}
