package com.lanmetra.thechurchapp.dataObjects;

/**
 * A row with an email address; tapping it opens a mail to the address with the given subject and
 * body.
 */
public class EmailField extends Field {
    public String address;
    public String subject;
    public String body;
}
