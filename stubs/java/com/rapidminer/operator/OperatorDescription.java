// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.OperatorDescription).
package com.rapidminer.operator;

import com.rapidminer.parameter.ParameterType;

import java.util.List;

/**
 * What an operator key stands for: name, group, deprecation, declared parameters, port names,
 * subprocesses and the implementing class (null for the generic operator). Filled by
 * {@link com.rapidminer.tools.OperatorService} from its registry.
 */
public class OperatorDescription {

    /** One subprocess of a chain: its name and the names of its inner source and sink ports. */
    public static final class Subprocess {
        public final String name;
        public final List<String> sources;
        public final List<String> sinks;

        public Subprocess(String name, List<String> sources, List<String> sinks) {
            this.name = name;
            this.sources = sources;
            this.sinks = sinks;
        }
    }

    private final String key;
    private final String name;
    private final String group;
    private final String replacement;
    private final boolean deprecated;
    private final List<ParameterType> parameterTypes;
    private final List<String> inputPorts;
    private final List<String> outputPorts;
    private final List<Subprocess> subprocesses;
    private final String className;

    public OperatorDescription(String key, String name, String group, boolean deprecated, String replacement,
                               List<ParameterType> parameterTypes, List<String> inputPorts,
                               List<String> outputPorts, List<Subprocess> subprocesses, String className) {
        this.key = key;
        this.name = name;
        this.group = group;
        this.deprecated = deprecated;
        this.replacement = replacement;
        this.parameterTypes = List.copyOf(parameterTypes);
        this.inputPorts = List.copyOf(inputPorts);
        this.outputPorts = List.copyOf(outputPorts);
        this.subprocesses = List.copyOf(subprocesses);
        this.className = className;
    }

    /** The description of a key that is not registered: no parameters, ports of any name. */
    public static OperatorDescription unknown(String key) {
        return new OperatorDescription(key, key, "", false, null, List.of(), List.of("*"), List.of("*"),
                List.of(), null);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    /** A sentence on the deprecation, or null. */
    public String getDeprecationInfo() {
        return deprecated ? "Deprecated" + (replacement != null ? "; use " + replacement + " instead" : "") : null;
    }

    /** The key of the operator that replaces this deprecated one, or null. */
    public String getReplacement() {
        return replacement;
    }

    public List<ParameterType> getParameterTypes() {
        return parameterTypes;
    }

    public List<String> getInputPortNames() {
        return inputPorts;
    }

    public List<String> getOutputPortNames() {
        return outputPorts;
    }

    public List<Subprocess> getSubprocesses() {
        return subprocesses;
    }

    /** The implementing class name, or null for the generic operator / chain. */
    public String getClassName() {
        return className;
    }
}
