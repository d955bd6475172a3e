package com.compaq.issg.lom.remcons;

/** Stand-in for the console applet of iLO boards. */
public class remcons extends standin.ConsoleApplet {
    private static final long serialVersionUID = 1L;

    public remcons() {
        super("INFOA");
    }
}
