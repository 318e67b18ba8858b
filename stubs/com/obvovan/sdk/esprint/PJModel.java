/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.esprint;

/** The mobile (PocketJet) printer models, with the model names the devices and the app use. */
public enum PJModel {
    PJ_562("PJ-562"),
    PJ_563("PJ-563"),
    PocketJet3("PocketJet 3"),
    PocketJet3Plus("PocketJet 3 Plus"),
    PJ_722("PJ-722"),
    PJ_723("PJ-723"),
    PJ_762("PJ-762"),
    PJ_763("PJ-763"),
    PJ_763MFi("PJ-763MFi"),
    PJ_773("PJ-773");

    final String modelName;

    PJModel(String modelName) {
        this.modelName = modelName;
    }

    /** The model of a model name (a leading "Brother " is ignored); null for other names. */
    public static PJModel fromModelName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if (n.startsWith("Brother ")) {
            n = n.substring("Brother ".length()).trim();
        }
        for (PJModel m : values()) {
            if (m.modelName.equalsIgnoreCase(n)) {
                return m;
            }
        }
        return null;
    }
}
