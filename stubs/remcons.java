/** Stand-in for the console applet of RILOE and RILOE II boards. */
public class remcons extends standin.ConsoleApplet {
    private static final long serialVersionUID = 1L;

    public remcons() {
        super("INFO0");
    }
}
