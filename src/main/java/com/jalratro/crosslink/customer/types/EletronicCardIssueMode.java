/*
 * String codes for issuing electronic cards by SMS or email, with identifier.
 */
package com.jalratro.crosslink.customer.types;

public interface EletronicCardIssueMode
{
    static final String ID_STRING = "EC_ISS_MODE";
    static final String SMS = "SMS";
    static final String EMAIL = "EML";
}
