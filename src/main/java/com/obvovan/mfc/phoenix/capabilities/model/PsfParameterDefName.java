/*
 * Package-private names of parameter definitions, each tied to its prefixed XML name. toString
 * returns that name for use in PsfParameterDef lookups, and UNKNOWN maps to an empty string.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

enum PsfParameterDefName {
    UNKNOWN(""),
    RecordId("bdi:RecordId"),
    ContactIndex("bdi:ContactIndex"),
    Name("bdi:Name"),
    SortString("bdi:SortString"),
    PhoneNumber("bdi:PhoneNumber"),
    EmailAddress("bdi:EmailAddress"),
    PageScalingScale("psk:PageScalingScale"),
    DocumentCopiesAllPage("psk:DocumentCopiesAllPage");

    private final String nameValue;

    PsfParameterDefName(String p_nameValue) {
        nameValue = p_nameValue;
    }

    @Override
    public String toString() {
        return nameValue;
    }
}
