/*
 * Excel paper size names, each carrying its width and height in both inches and millimetres. Each
 * constant declares one unit, and its constructor derives the other unit with the factor 25.4;
 * where both units are given, they are stored unchanged. A table keyed by name is built when the
 * class loads, and fromString uses it to turn a constant's name back into a size, falling back to
 * a default the caller chooses for unknown strings.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.office;

import java.util.HashMap;
import java.util.Map;

/**
 * Sizes are listed width first, then height, and most are portrait, but a few, such as
 * xlPaperFanfoldUS, xlPaperLedger and xlPaperEnvelopeB6, list the larger side first.
 */
public enum ExcelPrintSettingPageSize {
	/**
	 * Integer arguments resolve to the Inch(float, float) constructor, because widening to float
	 * is more specific than widening to double, while decimal literals such as 4.125 pick the
	 * double constructor.
	 */
	xlPaper10x14(	new Inch(10, 14	)),
	xlPaper11x17(	new Inch(11, 17	)),
	xlPaperA3(	new Mm(297, 420)),
	/**
	 * Worked example: 210 x 297 mm divided by 25.4 gives about 8.27 x 11.69 in for the in field.
	 */
	xlPaperA4(	new Mm(210, 297)),
	xlPaperA4Small(	new Mm(210, 297)),
	xlPaperA5(	new Mm(148, 210)),
	xlPaperA6(	new Mm(105, 148)),
	xlPaperB4(	new Mm(250, 354)),
	xlPaperB5(	new Mm(182, 257)),
	xlPaperCsheet(	new Inch(	17, 22	)),
	xlPaperDsheet(	new Inch(	22, 34	)),
	xlPaperEnvelope10(	new Inch(	4.125, 9.5)),
	xlPaperEnvelope11(	new Inch(	4.5	, 10.375	)),
	xlPaperEnvelope12(	new Inch(	4.5	, 11.0)),
	xlPaperEnvelope14(	new Inch(	5.0	, 11.5)),
	xlPaperEnvelope9(	new Inch(	3.875	, 8.875	)),
	xlPaperEnvelopeB4(	new Mm(250  , 353	)),
	xlPaperEnvelopeB5(	new Mm(176	, 250	)),
	xlPaperEnvelopeB6(	new Mm(176	, 125	)),
	xlPaperEnvelopeC3(	new Mm(324	, 458	)),
	xlPaperEnvelopeC4(	new Mm(229	, 324	)),
	xlPaperEnvelopeC5(	new Mm(162	, 229	)),
	xlPaperEnvelopeC6(	new Mm(	114	, 162	)),
	xlPaperEnvelopeC65(	new Mm(	114	, 229	)),
	xlPaperEnvelopeDL(	new Mm(	110	, 220	)),
	/**
	 * Because both units are supplied, no conversion runs and each value is kept exactly as
	 * written.
	 */
	xlPaperEnvelopeItaly(	new Inch(	3.625 , 6.5), new Mm(110	,230)),
	xlPaperEnvelopeMonarch(	new Inch(	3.875 , 7.5)),
	xlPaperEnvelopePersonal(	new Inch(	3.625 , 6.5)),
	xlPaperEsheet(	new Inch(	34	, 44	)),
	xlPaperExecutive(	new Inch(	7.5	, 10.5)),
	xlPaperFanfoldLegalGerman(	new Inch(	8.5	, 13)),
	xlPaperFanfoldStdGerman(	new Inch(	8.5	, 13)),
	xlPaperFanfoldUS(	new Inch(	14.875	, 11)),
	xlPaperFolio(	new Inch(	8.5	, 13)),
	xlPaperLedger(	new Inch(	17	, 11)),
	xlPaperLegal(	new Inch(	8.5	, 14)),
	/**
	 * Converted to mm, 8.5 x 11 in times 25.4 gives 215.9 x 279.4.
	 */
	xlPaperLetter(	new Inch(	8.5	, 11)),
	xlPaperLetterSmall(	new Inch(	8.5	, 11)),
	xlPaperNote(	new Inch(	8.5	, 11)),
	xlPaperQuarto(	new Mm(215, 275)),
	xlPaperStatement(	new Inch(	5.5	, 8.5)),
	xlPaperTabloid(	new Inch(	11	, 17)),
	/**
	 * Zero in both units, and the string table below maps its name to xlPaperA4 instead of to this
	 * constant.
	 */
	xlPaperUser(	new Inch(0	, 0	), new Mm(0		, 0	));


    /**
     * Millimetre dimensions stored as float, and toInch returns a new Inch and leaves this one
     * unchanged.
     */
    public static class Mm {
        public final float width;
        public final float height;
        public Mm(float width, float height) {
            this.width = width;
            this.height = height;
        }
        public Inch toInch() {
            final float width = this.width / 25.4F;
            final float height = this.height / 25.4F;
            return new Inch(width, height);
        }
    }
    /**
     * Inch dimensions, where the double constructor narrows each value to float, so all stored
     * sizes share float precision.
     */
    public static class Inch {
        public final float width;
        public final float height;
        public Inch(double width, double height) {
            this.width = (float)width;
            this.height = (float)height;
        }
        public Inch(float width, float height) {
            this.width = width;
            this.height = height;
        }
        public Mm toMM() {
            final float width = this.width * 25.4F;
            final float height = this.height * 25.4F;
            return new Mm(width, height);
        }
    }
    /**
     * All three constructors set both fields, so each constant has its inch and mm values ready
     * without any further conversion.
     */
    public final Inch in;
    public final Mm mm;
    /**
     * Declared in inches, and the mm side is derived by multiplying by 25.4.
     */
    private ExcelPrintSettingPageSize(Inch pageSize) {
        this.in = pageSize;
        this.mm = pageSize.toMM();
    }
    /**
     * Declared in mm, and the inch side is derived by dividing by 25.4.
     */
    private ExcelPrintSettingPageSize(Mm pageSize) {
        this.in = pageSize.toInch();
        this.mm = pageSize;
    }
    private ExcelPrintSettingPageSize(Inch inch, Mm mm) {
        this.in = inch;
        this.mm = mm;
    }
    /**
     * Keyed by toString(), which this enum does not override, so the keys are the constant names
     * such as "xlPaperA4", and matching is exact and case-sensitive.
     */
    final static Map<String, ExcelPrintSettingPageSize> STR2EEXCELPRINTSETTINGPAGESIZE;
    static {
        STR2EEXCELPRINTSETTINGPAGESIZE = new HashMap<String, ExcelPrintSettingPageSize>();
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaper10x14.toString(),			xlPaper10x14);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaper11x17.toString(),			xlPaper11x17);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperA3.toString(),			xlPaperA3);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperA4.toString(),			xlPaperA4);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperA4Small.toString(),		xlPaperA4Small);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperA5.toString(),			xlPaperA5);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperA6.toString(),			xlPaperA6);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperB4.toString(),			xlPaperB4);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperB5.toString(),			xlPaperB5);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperCsheet.toString(),		xlPaperCsheet);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperDsheet.toString(),		xlPaperDsheet);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelope10.toString(),	xlPaperEnvelope10);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelope11.toString(),	xlPaperEnvelope11);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelope12.toString(),	xlPaperEnvelope12);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelope14.toString(),	xlPaperEnvelope14);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelope9.toString(),				xlPaperEnvelope9);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeB4.toString(),		xlPaperEnvelopeB4);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeB5.toString()	,xlPaperEnvelopeB5);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeB6.toString(),		xlPaperEnvelopeB6);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeC3.toString(),		xlPaperEnvelopeC3);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeC4.toString(),		xlPaperEnvelopeC4);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeC5.toString(),		xlPaperEnvelopeC5);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeC6.toString(),		xlPaperEnvelopeC6);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeC65.toString(),		xlPaperEnvelopeC65);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeDL.toString(),		xlPaperEnvelopeDL);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeItaly.toString(),		xlPaperEnvelopeItaly);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopeMonarch.toString(),		xlPaperEnvelopeMonarch);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEnvelopePersonal.toString(),		xlPaperEnvelopePersonal);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperEsheet.toString(),		xlPaperEsheet);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperExecutive.toString(),		xlPaperExecutive);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperFanfoldLegalGerman.toString(),		xlPaperFanfoldLegalGerman);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperFanfoldStdGerman.toString(),		xlPaperFanfoldStdGerman);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperFanfoldUS.toString(),		xlPaperFanfoldUS);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperFolio.toString(),		xlPaperFolio);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperLedger.toString(),		xlPaperLedger);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperLegal.toString(),		xlPaperLegal);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperLetter.toString(),		xlPaperLetter);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperLetterSmall.toString(),		xlPaperLetterSmall);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperNote.toString(),		xlPaperNote);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperQuarto.toString(),		xlPaperQuarto);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperStatement.toString(),		xlPaperStatement);
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperTabloid.toString(),		xlPaperTabloid);
        // Looking up "xlPaperUser" yields xlPaperA4, so the table itself never produces
        // xlPaperUser.
        STR2EEXCELPRINTSETTINGPAGESIZE.put(xlPaperUser.toString(),	xlPaperA4);

    }
    /**
     * Returns def for any string not in the table, including null, since HashMap.get(null) finds
     * no entry here; for example "xlPaperB5" gives xlPaperB5, while "B5" gives def.
     */
    static ExcelPrintSettingPageSize fromString(String str, ExcelPrintSettingPageSize def) {
        final ExcelPrintSettingPageSize searched = STR2EEXCELPRINTSETTINGPAGESIZE.get(str);
        return (searched != null) ? searched : def;
    }
}
