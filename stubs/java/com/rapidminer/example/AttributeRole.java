// Stand-in for the host program RapidMiner Studio (com.rapidminer.example.AttributeRole).
package com.rapidminer.example;

/** The role of an attribute in its example set: regular, or a special role such as label or id. */
public class AttributeRole {

    private final Attribute attribute;
    private final String specialName;

    public AttributeRole(Attribute attribute, String specialName) {
        this.attribute = attribute;
        this.specialName = specialName;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    /** The special role's name ("label", "id", ...), or null for a regular attribute. */
    public String getSpecialName() {
        return specialName;
    }
}
