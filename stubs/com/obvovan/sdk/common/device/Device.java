/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device;

import com.obvovan.sdk.common.device.fax.Fax;
import com.obvovan.sdk.common.device.phoenix.Phoenix;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.device.scanner.Scanner;

import java.io.Serializable;

/** What a connector knows of its device: identity and the printer/scanner/fax parts it has. */
public class Device implements Serializable {
    private static final long serialVersionUID = 1L;

    public String modelName;
    public String nodeName;
    public String macaddress;
    public String location;
    public CountrySpec countrySpec = CountrySpec.Others;
    public Printer printer;
    public Scanner scanner;
    public Fax fax;
    public Phoenix phoenix;
}
