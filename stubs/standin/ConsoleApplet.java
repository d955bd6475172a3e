package standin;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Label;

/**
 * Stand-in for a remote management board's console applet: shows the board address (IPADDR) and the
 * session value that its stub hands it, and prints when it is initialised, started and stopped.
 */
public class ConsoleApplet extends Applet {
    private static final long serialVersionUID = 1L;

    private final String sessionParameter;

    /** What happened last: initialised, started or stopped. */
    public volatile String state = "created";

    protected ConsoleApplet(String sessionParameter) {
        this.sessionParameter = sessionParameter;
    }

    @Override
    public void init() {
        setLayout(new BorderLayout());
        add(new Label(getClass().getName() + " on board " + getParameter("IPADDR") + ", " + sessionParameter + " "
                + getParameter(sessionParameter)), BorderLayout.CENTER);
        validate();
        report("initialised");
    }

    @Override
    public void start() {
        report("started");
    }

    @Override
    public void stop() {
        report("stopped");
    }

    private void report(String what) {
        state = what;
        System.out.println(getClass().getName() + " " + what);
    }
}
