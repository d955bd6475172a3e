package standin;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Label;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a remote management board's console applet: shows the board address (IPADDR) and the
 * session value that its stub hands it, and prints when it is initialised, started and stopped.
 */
public class ConsoleApplet extends Applet {
    private static final long serialVersionUID = 1L;

    private final String sessionParameter;

    /** What happened, in order: initialised, started, stopped. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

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
        events.add(what);
        System.out.println(getClass().getName() + " " + what);
    }
}
