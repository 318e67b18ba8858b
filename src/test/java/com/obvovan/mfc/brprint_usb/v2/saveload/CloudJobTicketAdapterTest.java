/*
 * Round-trips a CloudJobTicket through a Gson set up with excludeFieldsWithoutExposeAnnotation and
 * CloudJobTicketAdapter, then checks that the loaded ticket equals the saved one. It also checks
 * that fields set to zero or false are still present after loading. Holder supplies the exposed
 * field through which Gson reaches the adapter.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;

import org.junit.Test;

public class CloudJobTicketAdapterTest {

    /** Stands for a func whose ticket field is saved in func.json. */
    static class Holder {
        @Expose
        CJT.CloudJobTicket ticket;
    }

    @Test
    public void ticketSavedAndLoadedKeepsValuesAndPresence() {
        CJT.CloudJobTicket.Builder b = CJT.CloudJobTicket.newBuilder();
        // 215900 by 279400 microns is 8.5 by 11 inches (215900 / 25400 = 8.5, 279400 / 25400 =
        // 11).
        b.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(215900).setHeightMicrons(279400);
        b.getPrintBuilder().getColorBuilder().setType(CDD.Color.Type.STANDARD_MONOCHROME);
        // Borderless: all margins 0 must still count as set (setToPrintParameters reads hasMargins).
        b.getPrintBuilder().getMarginsBuilder().setTopMicrons(0).setBottomMicrons(0).setLeftMicrons(0).setRightMicrons(0);
        b.getPrintBuilder().addVendorTicketItemBuilder().setId("PageLayout").setValue("2in1");
        b.getScanBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.NO_DUPLEX);
        b.getScanBuilder().getCopyBuilder().setIsEnable(true);
        Holder saved = new Holder();
        saved.ticket = b.build();

        // Configured as SaveLoadUtility.save and loadFunc configure their Gson.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(CJT.CloudJobTicket.class, new CloudJobTicketAdapter()).create();
        // Serializes and parses with the same Gson, so the ticket passes through both directions
        // of the adapter.
        Holder loaded = gson.fromJson(gson.toJson(saved), Holder.class);

        assertEquals(saved.ticket, loaded.ticket);
        // Presence is checked on its own: a writer that dropped zero values would lose hasMargins
        // and hasTopMicrons even for borderless margins.
        assertTrue(loaded.ticket.getPrint().hasMargins());
        assertTrue(loaded.ticket.getPrint().getMargins().hasTopMicrons());
        // A boolean from the scan section must survive the round trip too.
        assertTrue(loaded.ticket.getScan().getCopy().getIsEnable());
    }
}
