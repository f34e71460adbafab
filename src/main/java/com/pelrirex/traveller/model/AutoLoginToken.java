/*
 * Adds token data and an encrypted string to CustomDataModel's status and msg fields.
 */
package com.pelrirex.traveller.model;

public class AutoLoginToken extends CustomDataModel {
    public AutoLoginTokenData data;
    public String encrypted;
}
