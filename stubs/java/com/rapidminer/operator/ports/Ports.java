// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ports.Ports).
package com.rapidminer.operator.ports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An ordered group of ports with one owner.
 *
 * <p>A group declared with a name ending in {@code " *"} (e.g. {@code "result *"}) extends
 * itself: it starts with {@code "result 1"}, gains {@code "result n"} when that name is asked
 * for, and keeps one free port after each connection. A group declared as {@code "*"} (an
 * operator whose key is unknown) takes any port name.</p>
 */
public abstract class Ports<T extends Port> {

    private final PortOwner owner;
    private final List<T> ports = new ArrayList<>();
    private String extender;

    protected Ports(PortOwner owner, List<String> names) {
        this.owner = owner;
        for (String n : names) {
            if (n.equals("*")) {
                extender = "";
            } else if (n.endsWith(" *")) {
                extender = n.substring(0, n.length() - 2);
                ports.add(create(extender + " 1"));
            } else {
                ports.add(create(n));
            }
        }
    }

    protected abstract T create(String name);

    public PortOwner getOwner() {
        return owner;
    }

    public List<T> getAllPorts() {
        return Collections.unmodifiableList(ports);
    }

    /** The port named {@code name}, created when the group extends to it; else null. */
    public T getPortByName(String name) {
        // Unlike RapidMiner's Ports, whose getPortByName only looks a port up and gives null for
        // an unknown name, this stub may add ports here: any name in a "*" group, or every missing
        // numbered port up to the one asked for, so "result 3" with only "result 1" adds "result
        // 2" and "result 3".
        T found = find(name);
        if (found != null || extender == null || name == null) {
            return found;
        }
        if (extender.isEmpty()) {
            T p = create(name);
            ports.add(p);
            return p;
        }
        if (name.matches(Pattern.quote(extender) + " [1-9][0-9]{0,2}")) {
            int n = Integer.parseInt(name.substring(extender.length() + 1));
            for (int i = 1; i <= n; i++) {
                if (find(extender + " " + i) == null) {
                    ports.add(create(extender + " " + i));
                }
            }
            return find(name);
        }
        return null;
    }

    private T find(String name) {
        for (T p : ports) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** For an extending group: adds the next numbered port when all are connected. */
    void ensureFreePort() {
        if (extender == null || extender.isEmpty()) {
            return;
        }
        for (T p : ports) {
            if (!p.isConnected()) {
                return;
            }
        }
        getPortByName(extender + " " + (ports.size() + 1));
    }
}
