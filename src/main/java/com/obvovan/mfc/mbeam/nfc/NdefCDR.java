/*
 * Base of the carrier records, adding a power state and the auxiliary records linked to the
 * carrier, and writing both into its JSON text.
 */
package com.obvovan.mfc.mbeam.nfc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carrier Data Record: a carrier an Ac record of the handover select record points to (Cc, Wsc).
 * Building the Hs record fills in the power state and the linked auxiliary records.
 */
public abstract class NdefCDR extends NdefBase {

    /**
     * Unknown until code in this package sets it; the setters are package-private, so outside code
     * can only read these fields.
     */
    private NdefAcRecord.CarrierPowerState carrierPowerState = NdefAcRecord.CarrierPowerState.Unknown;

    /**
     * Starts empty rather than null, so toString works for a carrier with no linked records; the
     * setter replaces the list object itself.
     */
    private NdefList<NdefADR> auxiliaryDataReferenceList = new NdefList<>();

    public NdefAcRecord.CarrierPowerState getCarrierPowerState() {
        return carrierPowerState;
    }

    void setCarrierPowerState(NdefAcRecord.CarrierPowerState carrierPowerState) {
        this.carrierPowerState = carrierPowerState;
    }

    public NdefList<NdefADR> getAuxiliaryDataReferenceList() {
        return auxiliaryDataReferenceList;
    }

    void setAuxiliaryDataReferenceList(NdefList<NdefADR> auxiliaryDataReferenceList) {
        this.auxiliaryDataReferenceList = auxiliaryDataReferenceList;
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject(super.toString());
            JSONArray adrJsonArray = new JSONArray();
            for (NdefADR adr : getAuxiliaryDataReferenceList()) {
                JSONObject adrJsonObject = new JSONObject(adr.toString());
                // The list holds mixed subclasses, so each entry is tagged with its class name.
                adrJsonObject.put("#TYPE", adr.getClass().getSimpleName());
                adrJsonArray.put(adrJsonObject);
            }
            jsonObject.put("carrierPowerState", getCarrierPowerState());
            jsonObject.put(NdefADR.class.getSimpleName(), adrJsonArray);
            return jsonObject.toString(2);
        } catch (JSONException e) {
        }
        // Reached only after a JSONException; gives the base text with just the id.
        return super.toString();
    }
}
