package com.lanmetra.thechurchapp.dataObjects;

/**
 * One info row of an app's detail: a label and a value. A row without a label shows its value
 * alone.
 */
public class Field {
    public String name;
    public String value;
}
