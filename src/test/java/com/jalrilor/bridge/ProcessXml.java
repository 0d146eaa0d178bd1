/*
 * Holds process XML strings for the bridge tests. TEMPLATE wires Retrieve, a middle operator and
 * Normalize to result 1. RETRIEVE_SELECT wires a retrieve into select_attributes, with a %s
 * placeholder as the repository entry. THREE is the template with select_attributes in place, and
 * withKey fills in the middle operator's class so tests can supply misspelled or unknown keys.
 */
package com.jalrilor.bridge;

/** Process XML shared by the process tests. */
public final class ProcessXml {

    /**
     * Private so the holder is never instantiated.
     */
    private ProcessXml() {
    }

    /** Retrieve -> Select Attributes -> Normalize -> result 1, with {@code KEY} as the middle operator's key. */
    public static final String TEMPLATE = """
            <?xml version="1.0" encoding="UTF-8"?><process version="9.10.000">
              <operator activated="true" class="process" name="Process">
                <process expanded="true">
                  <operator activated="true" class="retrieve" name="Retrieve">
                    <parameter key="repository_entry" value="//Samples/data/Iris"/>
                  </operator>
                  <operator activated="true" class="KEY" name="Select Attributes">
                    <parameter key="attribute_filter_type" value="single"/>
                    <parameter key="attribute" value="a1"/>
                  </operator>
                  <operator activated="true" class="normalize" name="Normalize"/>
                  <connect from_op="Retrieve" from_port="output" to_op="Select Attributes" to_port="example set input"/>
                  <connect from_op="Select Attributes" from_port="example set output" to_op="Normalize" to_port="example set input"/>
                  <connect from_op="Normalize" from_port="example set output" to_port="result 1"/>
                </process>
              </operator>
            </process>
            """;

    /** A retrieve of {@code %s} into select_attributes, whose output is the result. */
    public static final String RETRIEVE_SELECT = """
            <?xml version="1.0" encoding="UTF-8"?><process version="10.1.000">
              <operator activated="true" class="process" name="Process">
                <process expanded="true">
                  <operator activated="true" class="retrieve" name="Retrieve Golf">
                    <parameter key="repository_entry" value="%s"/>
                  </operator>
                  <operator activated="true" class="select_attributes" name="Select Attributes">
                    <parameter key="attribute_filter_type" value="subset"/>
                    <parameter key="attributes" value="Outlook|Play"/>
                  </operator>
                  <connect from_op="Retrieve Golf" from_port="output" to_op="Select Attributes" to_port="example set input"/>
                  <connect from_op="Select Attributes" from_port="example set output" to_port="result 1"/>
                </process>
              </operator>
            </process>
            """;

    /** Three connected operators. */
    public static final String THREE = withKey("select_attributes");

    /**
     * String.replace swaps every exact, case-sensitive KEY, so the lowercase key attributes of the
     * parameters stay untouched and only the class attribute changes. For example,
     * withKey("brew_coffee") gives class="brew_coffee" on Select Attributes. THREE can call this
     * during static initialisation because TEMPLATE is a compile-time constant.
     */
    public static String withKey(String key) {
        return TEMPLATE.replace("KEY", key);
    }
}
