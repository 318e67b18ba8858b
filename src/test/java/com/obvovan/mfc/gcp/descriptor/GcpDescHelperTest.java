/*
 * Checks GcpDescHelper and TicketHelper against a device started from local data on ephemeral
 * ports: a printer description built from the connector's capabilities is narrowed for PDF
 * printing, a default photo ticket is fitted to it, and tickets are turned into PrintParameters
 * and ScanParameters. Before each test, setUp marks the app ready, starts the device and validates
 * a NetworkConnector to 127.0.0.1. After each test, tearDown stops the device. pdfDescription and
 * the scan conversion need that validated connector, so they only work inside a test after setUp
 * has run.
 */
package com.obvovan.mfc.gcp.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.scanner.ScanPaperSource;
import com.obvovan.sdk.common.device.scanner.ScanSpecialMode;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.sdk.print.PrintParameters;
import com.obvovan.sdk.scan.ScanParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.StandinDevice;

/**
 * The rules print and scan settings rest on: the device's description from its SDK capabilities,
 * narrowed for one function; a default ticket fitted to it; tickets turned into job parameters.
 * The stand-in device is an A4 colour inkjet with duplex, flatbed and feeder (MFC-J5555DW).
 */
@RunWith(RobolectricTestRunner.class)
public class GcpDescHelperTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so no device state carries over between
     * tests.
     */
    private StandinDevice device;
    private NetworkConnector connector;

    @Before
    public void setUp() throws Exception {
        // TheApp's LoadTask has read the full-spec description from the assets (GcpDescHelper.init).
        StartApp.ready();
        // The device reads its data from the stubs directory and takes ephemeral ports, so no
        // fixed port has to be free on the test machine.
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral())
                .applyClientSettings();
        connector = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        // The description and scan tests depend on this connector, so a failed validation stops
        // each test here, before any of them run.
        assertTrue(connector.validate());
    }

    @After
    public void tearDown() {
        // Stopping after every test releases the device's ports before setUp starts the next one.
        device.stop();
    }

    /** As SettingActivity builds it for a PDF print. */
    private CDD.PrinterDescriptionSection pdfDescription() throws Exception {
        // Filtering works on an already built section, so the order is fixed: create and build the
        // full description first, then narrow it with the filter TicketHelper makes for
        // application/pdf.
        return GcpDescHelper.getFilteredPrinterDescriptionSection(
                GcpDescHelper.createPrinterDescriptionSection(connector).build(),
                TicketHelper.getFilterSection(RuntimeEnvironment.getApplication(), "application/pdf", false));
    }

    @Test
    public void deviceDescriptionFilteredForPdfPrint() throws Exception {
        CDD.PrinterDescriptionSection desc = pdfDescription();
        // The device's paper sizes without the photo sizes, which PDF printing does not offer.
        List<CDD.MediaSize.Name> sizes = new ArrayList<>();
        // Options keep their order, so the list comparison below also checks that A4 stays first,
        // which the fitting test relies on.
        for (CDD.MediaSize.Option o : desc.getMediaSize().getOptionList()) {
            sizes.add(o.getName());
        }
        assertEquals(Arrays.asList(CDD.MediaSize.Name.ISO_A4, CDD.MediaSize.Name.NA_LETTER,
                CDD.MediaSize.Name.NA_LEGAL, CDD.MediaSize.Name.ISO_A5, CDD.MediaSize.Name.ISO_A6), sizes);
        // The inkjet prints borderless, PDF printing does not.
        for (CDD.Margins.Option o : desc.getMargins().getOptionList()) {
            // A zero top margin is what marks the borderless option, so none may survive the PDF
            // filter.
            assertNotEquals(0, o.getTopMicrons());
        }
        assertEquals(3, desc.getDuplex().getOptionCount());
        // Media types from the device's capabilities (inkjet paper only in Japan).
        List<String> media = new ArrayList<>();
        // Media types are not a standard field; they sit in a vendor capability found by the name
        // PageMediaType.
        for (CDD.SelectCapability.Option o : GcpDescHelper.getVendorCapability(desc.getVendorCapabilityList(), "PageMediaType")
                .getSelectCap().getOptionList()) {
            media.add(o.getValue());
        }
        // With CountrySpec.Others, inkjet paper is not among the results, which leaves exactly
        // these two types in this order.
        assertEquals(Arrays.asList("PhotographicGlossy", "Plain"), media);
    }

    @Test
    public void defaultPhotoTicketFittedToPdfDescription() throws Exception {
        // The UK photo default asks for 4x6 borderless on glossy paper, as ticketToPrintParameters
        // confirms.
        CJT.CloudJobTicket photo = TicketHelper.createDefaultInkPrintTicket(
                CJT.CloudJobTicket.getDefaultInstance(), Locale.UK, TicketHelper.SourceType.Photo);
        // Fitting checks each setting of the photo ticket against the PDF description; settings
        // the description lacks take its first option.
        CJT.CloudJobTicket fitted = TicketHelper.fitPrintTicket(pdfDescription(),
                CJT.CloudJobTicket.getDefaultInstance(), photo);
        // 4x6 borderless is not offered: the first size and the first margins replace it.
        assertEquals(210000, fitted.getPrint().getMediaSize().getWidthMicrons());
        assertEquals(297000, fitted.getPrint().getMediaSize().getHeightMicrons());
        // 3000 microns, or 3 mm, is the top margin of the first margins option left after
        // filtering.
        assertEquals(3000, fitted.getPrint().getMargins().getTopMicrons());
        // What is offered stays.
        assertEquals("PhotographicGlossy", GcpDescHelper.getVendorTicketItem(
                fitted.getPrint().getVendorTicketItemList(), "PageMediaType").getValue());
        // Colour and copies are offered as the photo default has them, so fitting leaves them as
        // they were.
        assertEquals(CDD.Color.Type.STANDARD_COLOR, fitted.getPrint().getColor().getType());
        assertEquals(1, fitted.getPrint().getCopies().getCopies());
    }

    @Test
    public void ticketToPrintParameters() {
        CJT.CloudJobTicket photo = TicketHelper.createDefaultInkPrintTicket(
                CJT.CloudJobTicket.getDefaultInstance(), Locale.UK, TicketHelper.SourceType.Photo);
        // Each conversion writes into a new PrintParameters, so nothing carries over from the
        // photo ticket to the document ticket.
        PrintParameters p = GcpDescHelper.setToPrintParameters(new PrintParameters(), photo.getPrint());
        assertEquals(MediaSize.Index4x6, p.paperSize);
        assertEquals(PrintMargin.Borderless, p.margin);
        assertEquals(PrintMediaType.Photographic, p.mediaType);

        // The US office default gives Letter with normal margins on plain paper; copies, duplex
        // and colour are then overridden on the builder to check how each one maps.
        CJT.CloudJobTicket.Builder doc = TicketHelper.createDefaultInkPrintTicket(
                CJT.CloudJobTicket.getDefaultInstance(), Locale.US, TicketHelper.SourceType.PdfOffice).toBuilder();
        doc.getPrintBuilder().getCopiesBuilder().setCopies(3);
        doc.getPrintBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.LONG_EDGE);
        doc.getPrintBuilder().getColorBuilder().setType(CDD.Color.Type.STANDARD_MONOCHROME);
        // getPrint on the builder reflects the three overrides above, so the conversion sees them.
        p = GcpDescHelper.setToPrintParameters(new PrintParameters(), doc.getPrint());
        assertEquals(MediaSize.Letter, p.paperSize);
        assertEquals(PrintMargin.Normal, p.margin);
        assertEquals(PrintMediaType.Plain, p.mediaType);
        assertEquals(3, p.copyCount);
        assertEquals(Duplex.FlipOnLongEdge, p.duplex);
        assertEquals(ColorProcessing.BlackAndWhite, p.color);
    }

    @Test
    public void ticketToScanParameters() {
        // An explicit A4 size, 210000 by 297000 microns, is set on the default scan ticket; it
        // should turn automatic document sizing off.
        CJT.CloudJobTicket.Builder t = TicketHelper.createDefaultScanTicket().toBuilder();
        t.getScanBuilder().getMediaSizeBuilder().setWidthMicrons(210000).setHeightMicrons(297000);
        t.getScanBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.LONG_EDGE);
        // Unlike the print conversion, the scan conversion also takes the connector.
        ScanParameters s = GcpDescHelper.setToScanParameters(new ScanParameters(), t.getScan(), connector);
        assertEquals(MediaSize.A4, s.documentSize);
        assertFalse(s.autoDocumentSizeScan);
        assertEquals(Duplex.FlipOnLongEdge, s.duplex);
        // Without the copy flag, the default ticket gives 200 dpi.
        assertEquals(200, s.resolution.width);
        // Only the feeder scans both sides.
        assertEquals(ScanPaperSource.ADF, s.paperSource);

        // A one-sided copy scan: copy quality at 300 dpi, from the flatbed.
        t.getScanBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.NO_DUPLEX);
        // Enabling copy switches to the copy-quality mode at 300 dpi, and with duplex now off the
        // source moves to the flatbed.
        t.getScanBuilder().getCopyBuilder().setIsEnable(true);
        s = GcpDescHelper.setToScanParameters(new ScanParameters(), t.getScan(), connector);
        assertEquals(ScanSpecialMode.COPYQUALITY_SCAN, s.specialScanMode);
        assertEquals(300, s.resolution.width);
        assertEquals(ScanPaperSource.FB, s.paperSource);
    }
}
