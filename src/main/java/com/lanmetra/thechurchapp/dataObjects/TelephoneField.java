package com.lanmetra.thechurchapp.dataObjects;

/**
 * A row with a phone number; tapping it dials the number.
 */
public class TelephoneField extends Field {
    public String number;
}
