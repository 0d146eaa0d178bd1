// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.OperatorCreationException).
package com.rapidminer.operator;

/** An operator could not be created (unknown key, or its class failed). */
public class OperatorCreationException extends Exception {

    public OperatorCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
