package com.hp.ilo2.remcons;

/** Stand-in for the console applet of iLO 2 boards. */
public class remcons extends standin.ConsoleApplet {
    private static final long serialVersionUID = 1L;

    public remcons() {
        super("INFOA");
    }
}
