/*
 * Root of the capabilities XML document and the Capabilities implementation. It holds the general
 * section and the Serio section, and answers phone book and fax queries from the general section.
 * A phone book query walks from the general section to the address book, then to the group or
 * general book container, and takes the first book matching the type's name; general books must
 * also match the type string. A missing level at any step yields null. Static state shared by all
 * instances is a namespace dictionary for the prefixes in the model classes' @Key names, plus a
 * map from language keys to Locale values.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlRootElement;
import com.obvovan.mfc.phoenix.capabilities.Capabilities;
import com.obvovan.mfc.phoenix.capabilities.FaxCaps;
import com.obvovan.mfc.phoenix.capabilities.PhoneBookCaps;
import com.obvovan.mfc.phoenix.vcards.PhoneBookType;
import com.google.api.client.util.Key;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MfpCapabilities extends XmlRootElement implements Capabilities {
	public static final XmlNamespaceDictionary NAMESPACE_DICTIONARY = new XmlNamespaceDictionary();

	/**
	 * Keyed by language names in bdi: form; the static block fills it once and this class never
	 * changes it afterward.
	 */
	private static Map<String, Locale> StringToLocaleMap;

	static {
		// The empty prefix maps to the empty namespace, so element names without a prefix still
		// resolve.
		NAMESPACE_DICTIONARY.set("", "");
		NAMESPACE_DICTIONARY.set("psk", "http://schemas.microsoft.com/windows/2003/08/printing/printschemakeywords");
		NAMESPACE_DICTIONARY.set("psf", "http://schemas.microsoft.com/windows/2003/08/printing/printschemaframework");
		NAMESPACE_DICTIONARY.set("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		NAMESPACE_DICTIONARY.set("xs", "http://www.w3.org/2001/XMLSchema");
		NAMESPACE_DICTIONARY.set("bdi", "http://schemas.brother.info/mfc/controller/phx/2013/04/deviceinfoschemakeywords");

		// Each Locale comes from a Locale constant or from a language code with an optional
		// country; for example, the bdi:Chili key gives language es with country CL.
		MfpCapabilities.StringToLocaleMap = new HashMap<String, Locale>();
		MfpCapabilities.StringToLocaleMap.put("bdi:English", Locale.ENGLISH);
		MfpCapabilities.StringToLocaleMap.put("bdi:Dutch", new Locale("nl"));
		MfpCapabilities.StringToLocaleMap.put("bdi:French", Locale.FRENCH);
		MfpCapabilities.StringToLocaleMap.put("bdi:Portguse", new Locale("pt"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Chili", new Locale("es", "CL"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Czech", new Locale("cs"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Danish", new Locale("da"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Finnish", new Locale("sv", "FI"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Swedish", new Locale("sv", "SE"));
		MfpCapabilities.StringToLocaleMap.put("bdi:German", Locale.GERMAN);
		MfpCapabilities.StringToLocaleMap.put("bdi:Hungrarian", new Locale("hu"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Italian", Locale.ITALIAN);
		MfpCapabilities.StringToLocaleMap.put("bdi:Japanese", Locale.JAPANESE);
		MfpCapabilities.StringToLocaleMap.put("bdi:Norweg", new Locale("no"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Spanish", new Locale("es"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Polish", new Locale("pl"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Bulgarian", new Locale("bg"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Romanian", new Locale("ro"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Russian", new Locale("ru"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Chinese", Locale.PRC);
		MfpCapabilities.StringToLocaleMap.put("bdi:Slovakian", new Locale("sk"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Cantonese", new Locale("yue", "CN"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Turkish", new Locale("tr"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Slovene", new Locale("sl"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Croatian", new Locale("hr"));
		MfpCapabilities.StringToLocaleMap.put("bdi:Korean", new Locale("ko"));
	}

	@Key("bdi:General")
	private BdiGeneral bdiGeneral;
	@Key("bdi:Serio")
	private BdiSerio bdiSerio;


	public BdiGeneral getBdiGeneral() {
		return bdiGeneral;
	}

	public BdiSerio getBdiSerio() {
		return bdiSerio;
	}

	@Override
	public PhoneBookCaps getPhoneBook(final PhoneBookType type) {
		// A missing general section is handled like a missing address book, so the overload
		// returns null.
		final BdiAddressBook addressBook = this.bdiGeneral != null ? this.bdiGeneral.getBdiAddressBook():null;
		return getPhoneBook(addressBook, type);
	}

	/**
	 * For a group type the group book list is searched by name alone. For a general type,
	 * findFirstOfByType also filters by type.getType(), so two general books with the same name
	 * but different type strings stay distinct.
	 */
	private PhoneBookCaps getPhoneBook(final BdiAddressBook addressBook, final PhoneBookType type) {
		if(type == null || addressBook == null) {
			return null;
		}

		if(type.isGroup()) {
			final BdiGroupBooks bdiGroupBooks = addressBook.getBdiGroupBooks();
			if(bdiGroupBooks == null) {
				return null;
			}
			// findFirstOf is the static helper inherited from BdiPhoneBook, which returns null for
			// a null list or when no book matches.
			final BdiGroupBook bdiGroupBook = BdiGroupBook.findFirstOf(bdiGroupBooks.getBdiGroupBookList(), type.getName());
			return bdiGroupBook != null ? bdiGroupBook : null;
		} else {
			final BdiGeneralBooks bdiGeneralBooks = addressBook.getBdiGeneralBooks();
			if(bdiGeneralBooks == null) {
				return null;
			}
			// getBdiGenerakBookList is the container's accessor as named; a null list makes
			// findFirstOfByType return null.
			final BdiGeneralBook bdiGeneralBook = BdiGeneralBook.findFirstOfByType(bdiGeneralBooks.getBdiGenerakBookList(), type.getName(), type.getType());
			return bdiGeneralBook != null ? bdiGeneralBook : null;
		}
	}

	@Override
	public FaxCaps getFax() {
		// Null when the general section is missing; otherwise the fax element it holds, which may
		// itself be null.
		return bdiGeneral != null ? bdiGeneral.getBdiFax() : null;
	}

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof MfpCapabilities))
            return false;
        if (!super.equals(obj))
            return false;

        MfpCapabilities other = (MfpCapabilities)obj;

        // A null section compares equal only to a null section, matching the zero it adds to
        // hashCode.
        if(bdiGeneral != null ? bdiGeneral.equals(other.bdiGeneral) == false : other.bdiGeneral != null) {
            return false;
        } else if (bdiSerio != null ? !bdiSerio.equals(other.bdiSerio) : other.bdiSerio != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (bdiGeneral != null ? bdiGeneral.hashCode() : 0);
        result = 31 * result + (bdiSerio != null ? bdiSerio.hashCode() : 0);
        return result;
    }
}
