// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ports.PortOwner).
package com.rapidminer.operator.ports;

import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;

/** Who holds a group of ports: an operator, or a subprocess for its inner ports. */
public interface PortOwner {

    /** The operator owning the ports; null for a subprocess' own (inner) ports. */
    Operator getOperator();

    /** The subprocess in which the ports can be connected. */
    ExecutionUnit getConnectionContext();
}
