package com.obvovan.mfc.gcp.descriptor;

/**
 * The functions whose settings are narrowed by a bundled filter description. Each filter is an
 * asset holding a CloudDeviceDescription with the options that function offers; the device's own
 * description is intersected with it (GcpDescHelper.getFiltered...DescriptionSection). None has
 * no filter.
 */
public enum FilterMode {
    None(null),
    PRINT("filter/cdd_print.json"),
    SCAN("filter/cdd_scan.json"),
    COPYPRINT("filter/cdd_copyprint.json"),
    COPYSCAN("filter/cdd_copyscan.json"),
    FAXPRINT("filter/cdd_faxprint.json"),
    FAXSCAN("filter/cdd_faxscan.json"),
    FAXSEND("filter/cdd_faxsend.json"),
    IMAGEPRINT("filter/cdd_imageprint.json"),
    TEXTPRINT("filter/cdd_textprint.json"),
    WEBPRINT("filter/cdd_webprint.json"),
    PDFPRINT("filter/cdd_pdfprint.json"),
    OFFICEPRINT("filter/cdd_officeprint.json"),
    XLSOFFICEPRINT("filter/cdd_xlsofficeprint.json"),
    MAPPRINT("filter/cdd_mapprint.json"),
    PLUGIN_PRINT("filter/cdd_plugin_print.json"),
    PLUGIN_SCAN("filter/cdd_plugin_scan.json"),
    PLUGIN_CDLABEL_PRINT("filter/cdd_plugin_cdlabel_print.json"),
    PLUGIN_CDLABEL_A4PRINT("filter/cdd_plugin_cdlabel_a4print.json"),
    PLUGIN_CDLABEL_SCAN("filter/cdd_plugin_cdlabel_scan.json");

    private final String jsonPath;

    FilterMode(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    /**
     * The asset path of this function's filter description, for GcpDescHelper.loadCdd; null for
     * None.
     */
    public String getJsonPath() {
        return jsonPath;
    }
}
