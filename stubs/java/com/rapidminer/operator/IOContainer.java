// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.IOContainer).
package com.rapidminer.operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The objects a process run gives as its results, in result port order. */
public class IOContainer {

    private final List<Object> objects;

    public IOContainer(List<?> objects) {
        this.objects = new ArrayList<>(objects);
    }

    public List<Object> asList() {
        return Collections.unmodifiableList(objects);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o).append('\n');
        }
        return sb.toString();
    }
}
