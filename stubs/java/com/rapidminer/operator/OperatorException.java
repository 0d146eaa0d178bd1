// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.OperatorException).
package com.rapidminer.operator;

/**
 * A failure while a process runs. {@link #getOperator()} names the operator that failed; the
 * engine fills it in when an operator throws without naming itself.
 */
public class OperatorException extends Exception {

    private transient Operator operator;

    public OperatorException(String message) {
        super(message);
    }

    public OperatorException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The failing operator, or null. */
    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }
}
