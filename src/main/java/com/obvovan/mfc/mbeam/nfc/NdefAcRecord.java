/*
 * Decodes a handover "Ac" record payload into a Builder and later turns it into a linked carrier
 * record. parse reads one power-state byte, a carrier data reference id and a counted list of
 * auxiliary reference ids. build then looks each id up in the flat list of records already parsed
 * from the message, so it can only succeed after every record of that message has been parsed. The
 * Builder is itself an NdefAcRecord and holds only the ids until build resolves them.
 */
package com.obvovan.mfc.mbeam.nfc;

import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NdefAcRecord extends NdefBase {

    public enum CarrierPowerState {Inactive, Active, Activating, Unknown}

    /**
     * Maps the power-state byte to a state; the get override makes any unlisted key, such as 0x05,
     * yield Unknown instead of null.
     */
    private final static Map<Byte, CarrierPowerState> CPSMAP = new HashMap<Byte, CarrierPowerState>() {
        {
            put((byte) 0x00, CarrierPowerState.Inactive);
            put((byte) 0x01, CarrierPowerState.Active);
            put((byte) 0x02, CarrierPowerState.Activating);
            put((byte) 0x03, CarrierPowerState.Unknown);
        }

        @Override
        public CarrierPowerState get(Object key) {
            return this.containsKey(key) ? super.get(key) : CarrierPowerState.Unknown;
        }
    };

    static class Builder extends NdefAcRecord {
        private final static String TAG = NdefAcRecord.class.getSimpleName();

        private CarrierPowerState carrierPowerState = CarrierPowerState.Unknown;
        private String carrierDataReferenceId = "";
        private List<String> auxiliaryDataReferenceIdList = new ArrayList<>();

        public CarrierPowerState getCarrierPowerState() {
            return carrierPowerState;
        }

        public void setCarrierPowerState(CarrierPowerState carrierPowerState) {
            this.carrierPowerState = carrierPowerState;
        }

        public String getCarrierDataReferenceId() {
            return carrierDataReferenceId;
        }

        public void setCarrierDataReferenceId(String carrierDataReferenceId) {
            this.carrierDataReferenceId = carrierDataReferenceId;
        }

        public void setAuxiliaryDataReferenceIdList(List<String> auxiliaryDataReferenceIdList) {
            this.auxiliaryDataReferenceIdList = auxiliaryDataReferenceIdList;
        }

        public static Builder parse(NdefRecord record) {
            Log.d(TAG, "parse id=" + MyUty.byteArrayToString(record.getId()));
            final ByteBuffer buffer = ByteBuffer.wrap(record.getPayload());
            Builder ndef = new Builder();
            ndef.setId(record.getId());
            // The first payload byte is the power state; buffer.get() is boxed to a Byte, which
            // matches the map's Byte keys.
            ndef.setCarrierPowerState(CPSMAP.get(buffer.get()));
            ndef.setCarrierDataReferenceId(MyUty.byteArrayToString(MyUty.getBLV(buffer)));
            // One count byte gives how many auxiliary ids follow, each read the same way as the
            // carrier id.
            byte AuxiliaryDataReferenceCount = buffer.get();
            List<String> auxiliaryDataReferenceIdList = new ArrayList<String>(AuxiliaryDataReferenceCount);
            for (int i = 0; i < AuxiliaryDataReferenceCount; i++) {
                auxiliaryDataReferenceIdList.add(MyUty.byteArrayToString(MyUty.getBLV(buffer)));
            }
            ndef.setAuxiliaryDataReferenceIdList(auxiliaryDataReferenceIdList);
            return ndef;
        }

        /**
         * Resolves all auxiliary ids first, in list order, then the carrier id; the first missing
         * id aborts with FormatException. Each auxiliary id must name an NdefADR and the carrier
         * id an NdefCDR, or the cast fails. The carrier record found in the list is updated in
         * place and returned, so the list entry and the result are the same object.
         */
        public NdefCDR build(NdefList<NdefBase> ndefRecordList) throws FormatException {
            NdefList<NdefADR> adrList = new NdefList<>(auxiliaryDataReferenceIdList.size());
            for (String id : auxiliaryDataReferenceIdList) {
                int i = ndefRecordList.indexOfID(id);
                if (i < 0) throw new FormatException("Ac Auxiliary Data Reference(ADR) not found linked id=" + id);
                adrList.add((NdefADR) ndefRecordList.get(i));
            }
            int i = ndefRecordList.indexOfID(getCarrierDataReferenceId());
            if (i < 0) {
                throw new FormatException("Ac Carrier Data Reference(CDR) not found linked id=" + getCarrierDataReferenceId());
            }
            NdefCDR cdr = (NdefCDR) ndefRecordList.get(i);
            cdr.setCarrierPowerState(getCarrierPowerState());
            cdr.setAuxiliaryDataReferenceList(adrList);
            return cdr;
        }
    }

}
