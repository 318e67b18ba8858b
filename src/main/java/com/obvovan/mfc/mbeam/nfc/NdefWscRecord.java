/*
 * Decodes the payload of an NDEF record as a sequence of type-length-value elements into a version
 * number and a list of Wi-Fi credentials. NdefWscRecord.parse walks the big-endian payload, reads
 * a 16-bit type and dispatches to a WscParseType constant. The Credentials handler hands its
 * nested bytes to Credential.parse, which walks them the same way with CredentialParseType.
 * Handlers check the declared length against their constant's range and throw FormatException when
 * it is outside. Values are stored through private setters, so they only come from parsing, and
 * toString renders the result as indented JSON.
 */
package com.obvovan.mfc.mbeam.nfc;

import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NdefWscRecord extends NdefCDR {

	private static final String TAG = "NdefWscRecord";

	/**
	 * Raw byte from the Version element; stays 0 when the payload has none.
	 */
	private int version;

	public int getVersion() {
		return version;
	}

	private NdefWscRecord setVersion(int version) {
		this.version = version;
		return this;
	}

	/**
	 * One entry per Credentials element, in payload order; the getter returns this live list,
	 * which the Credentials handler appends to.
	 */
	private List<Credential> credentialList = new ArrayList<Credential>();

	public List<Credential> getCredentialList() {
		return credentialList;
	}

	public static class Credential extends NdefBase {
		private int networkIndex;
		private String SSID;
		/**
		 * When the payload lacks an element, the defaults are UNKNOWN, an empty set, null for the
		 * strings and MAC address, and 0 for the index.
		 */
		private AuthenticationType authenticationType = AuthenticationType.UNKNOWN;
		private Set<EncryptionType> encryptionType = EnumSet
				.noneOf(EncryptionType.class);
		private String networkKey;
		private byte[] macAddress;

		public int getNetworkIndex() {
			return networkIndex;
		}

		private Credential setNetworkIndex(int networkIndex) {
			this.networkIndex = networkIndex;
			return this;
		}

		public String getSSID() {
			return SSID;
		}

		private Credential setSSID(String SSID) {
			this.SSID = SSID;
			return this;
		}

		public AuthenticationType getAuthenticationType() {
			return authenticationType;
		}

		private Credential setAuthenticationType(
				AuthenticationType authenticationType) {
			this.authenticationType = authenticationType;
			return this;
		}

		public Set<EncryptionType> getEncryptionType() {
			return encryptionType;
		}

		private Credential setEncryptionType(
				Set<EncryptionType> encryptionType) {
			this.encryptionType = encryptionType;
			return this;
		}

		public String getNetworkKey() {
			return networkKey;
		}

		private Credential setNetworkKey(String networkKey) {
			this.networkKey = networkKey;
			return this;
		}

		/**
		 * Both directions copy the array, so callers cannot change the stored bytes; null passes
		 * through as null.
		 */
		public byte[] getMacAddress() {
			return macAddress != null ? macAddress.clone() : null;
		}

		public void setMacAddress(byte[] macAddress) {
			this.macAddress = macAddress != null ? macAddress.clone() : null;
		}

		/**
		 * Each constant carries its 16-bit code; UNKNOWN's -1 never equals an unsigned 16-bit
		 * value, so it is only returned as the fallback.
		 */
		public enum AuthenticationType {

			UNKNOWN(-1),
			Open(0x0001),
			@Deprecated
			WPAPersonal(0x0002),
			@Deprecated
			Shared(0x0004),
			@Deprecated
			WPAEnterprise(0x0008),
			WPA2Enterprise(0x0010),
			WPA2Personal(0x0020);

			private int typeValue;

			public int getTypeValue() {
				return typeValue;
			}

			private AuthenticationType(int typeValue) {
				this.typeValue = typeValue;
			}

			public static AuthenticationType valueOfType(int typeValue) {
				for (AuthenticationType key : values()) {
					if (key.getTypeValue() == typeValue) {
						return key;
					}
				}
				return UNKNOWN;
			}
		}

		public enum EncryptionType {
			None(0x0001), WEP(0x0002), TKIP(0x0004), AES(0x0008);

			private int bmValue;

			public int getBmValue() {
				return bmValue;
			}

			private EncryptionType(int bmValue) {
				this.bmValue = bmValue;
			}

			/**
			 * Decodes a bitmask into every matching constant, e.g. 0x000C gives {TKIP, AES};
			 * 0x0018 gives {AES} and leaves 0x0010 in temp, which is logged.
			 */
			public static Set<EncryptionType> valueOfType(int bmValue) {
				Set<EncryptionType> result = EnumSet
						.noneOf(EncryptionType.class);

				int temp = bmValue;
				for (EncryptionType key : values()) {
					if ((key.getBmValue() & bmValue) != 0) {
						temp &= ~key.getBmValue();
						result.add(key);
					}
				}

				if (temp != 0) {
					Log.w(TAG, "unknown EncryptionType found bmValue=" + temp);
				}

				return result;
			}

		}

		/**
		 * Pairs each credential attribute code with the inclusive range its value length must fall
		 * in.
		 */
		private static enum CredentialParseType {
			UNKNOWN(-1, 0, 0) {
				@Override
				void parse(Credential src, ByteBuffer content) {
					// Consumes the unrecognised element's value so the loop in Credential.parse
					// lands on the next type field.
					MyUty.getSLV(content);
				}
			},
			PtNetworkIndex(0x1026, 1, 1) {
				@Override
				void parse(Credential src, ByteBuffer content)
						throws FormatException {
					// Fixed-size attribute: the length field is checked before the value is read,
					// and & 0xff gives an index from 0 to 255.
					assertLength(this, content.getShort() & 0xffff);
					src.setNetworkIndex(content.get() & 0xff);
				}

			},
			PtSSID(0x1045, 1, 32) {
				@Override
				void parse(Credential src, ByteBuffer content)
						throws FormatException {
					// Variable-size attribute: the check runs on the bytes already returned by
					// MyUty.getSLV, e.g. a 33-byte SSID throws after it is read.
					byte[] temp = MyUty.getSLV(content);
					assertLength(this, temp.length);
					src.setSSID(MyUty.byteArrayToString(temp));
				}

			},
			PtAuthenticationType(0x1003, 2, 2) {
				@Override
				void parse(Credential src, ByteBuffer content)
						throws FormatException {
					assertLength(this, content.getShort() & 0xffff);
					int typeValue = content.getShort() & 0xffff;

					AuthenticationType type = AuthenticationType
							.valueOfType(typeValue);
					// Unrecognised codes are logged but still stored as UNKNOWN rather than
					// rejected.
					if (type == AuthenticationType.UNKNOWN) {
						Log.w(TAG, "Unknown AuthenticationType value="
								+ typeValue);
					}

					src.setAuthenticationType(type);
				}

			},
			PtEncryptionType(0x100f, 2, 2) {
				@Override
				void parse(Credential src, ByteBuffer content)
						throws FormatException {
					assertLength(this, content.getShort() & 0xffff);
					src.setEncryptionType(EncryptionType
							.valueOfType(content.getShort() & 0xffff));
				}

			},
			PtNetworkKey(0x1027, 1, 64) {
				@Override
				void parse(Credential src, ByteBuffer content)
						throws FormatException {
					byte[] temp = MyUty.getSLV(content);
					assertLength(this, temp.length);
					src.setNetworkKey(MyUty.byteArrayToString(temp));
				}

			},
			PtMACAddress(0x1020, 6, 6) {
				@Override
				void parse(Credential src, ByteBuffer content)
						throws FormatException {
					byte[] temp = MyUty.getSLV(content);
					assertLength(this, temp.length);
					src.setMacAddress(temp);
				}

			};

			private int typeValue;

			private int minLength;

			public int getMinLength() {
				return minLength;
			}

			public int getMaxLength() {
				return maxLength;
			}

			private int maxLength;

			public int getTypeValue() {
				return typeValue;
			}

			private CredentialParseType(int typeValue, int minLength,
					int maxLength) {
				this.typeValue = typeValue;
				this.minLength = minLength;
				this.maxLength = maxLength;
			}

			/**
			 * Both bounds are inclusive; the message names the constant so the failing attribute
			 * can be identified.
			 */
			private static void assertLength(CredentialParseType key, int length)
					throws FormatException {
				if (length < key.getMinLength()) {
					throw new FormatException("Wsc Out of length min="
							+ key.getMinLength() + " cause=" + length
							+ "  type=" + key.name());
				}
				if (length > key.getMaxLength()) {
					throw new FormatException("Wsc Out of length max="
							+ key.getMaxLength() + " cause=" + length
							+ "  type=" + key.name());
				}
			}

			static CredentialParseType valueOfType(int typeValue) {
				for (CredentialParseType key : values()) {
					if (key.getTypeValue() == typeValue) {
						return key;
					}
				}
				return UNKNOWN;
			}

			abstract void parse(Credential src, ByteBuffer content)
					throws FormatException;
		}

		/**
		 * Each handler must consume exactly its own element so the next getShort reads a type; a
		 * buffer that ends mid-element makes ByteBuffer throw BufferUnderflowException, not
		 * FormatException.
		 */
		public static Credential parse(byte[] data) throws FormatException {
			Credential result = new Credential();
			ByteBuffer in = ByteBuffer.wrap(data).order(
					ByteOrder.BIG_ENDIAN);
			while (in.hasRemaining()) {

				// Masking reads the type unsigned, e.g. bytes 0x10 0x45 give 0x1045 (PtSSID), and
				// 0xFF 0xFF give 65535, not -1.
				int typeValue = in.getShort() & 0xffff;

				CredentialParseType key = CredentialParseType
						.valueOfType(typeValue);
				// The unknown element is only logged here; UNKNOWN.parse then skips it.
				if (CredentialParseType.UNKNOWN.equals(key)) {
					Log.w(TAG, String.format("skip credentialType=%x", typeValue));
				}
				key.parse(result, in);

			}
			return result;
		}

		public String getMacAddressString() {
			return MyUty.byteMacToString(getMacAddress());
		}

		@Override
		public String toString() {
			try {
				JSONObject result = new JSONObject();

				result.put("networkIndex", getNetworkIndex());
				result.put("SSID", getSSID());
				result.put("authenticationType", getAuthenticationType());
				result.put("encryptionType",
						MyUty.enumSetToJSONArray(getEncryptionType()));
				result.put("networkKey", getNetworkKey());
				result.put("macAddress", getMacAddressString());

				// Indents the JSON by two spaces.
				return result.toString(2);
			} catch (JSONException e) {
				// If JSON building fails, it falls back to wrapping Object.toString in a minimal
				// JSON-like string.
				return "{ \"" + getClass().getSimpleName() + "\" : \""
						+ super.toString() + "\" }";
			}
		}
	}

	/**
	 * Top-level element types of the record payload, each with its code and the inclusive length
	 * range of its value.
	 */
	private static enum WscParseType {
		UNKNOWN(-1, 0, 0) {
			@Override
			void parse(NdefWscRecord src, ByteBuffer content) {
				MyUty.getSLV(content);
			}
		},
		Version(0x104a, 1, 1) {
			@Override
			void parse(NdefWscRecord src, ByteBuffer content)
					throws FormatException {
				assertLength(this, content.getShort() & 0xffff);
				// The single value byte is stored as read, so 0x10 becomes 16.
				src.setVersion(content.get());
			}

		},
		Credentials(0x100e, 1, 0xff) {
			@Override
			void parse(NdefWscRecord src, ByteBuffer content)
					throws FormatException {
				// The nested credential bytes get their own buffer, so a parse problem inside them
				// cannot shift this loop's position; a FormatException from Credential.parse still
				// aborts the whole record.
				byte[] temp = MyUty.getSLV(content);

				assertLength(this, temp.length);

				src.getCredentialList().add(Credential.parse(temp));

			}

		};

		private int typeValue;

		private int minLength;

		public int getMinLength() {
			return minLength;
		}

		public int getMaxLength() {
			return maxLength;
		}

		private int maxLength;

		public int getTypeValue() {
			return typeValue;
		}

		private WscParseType(int typeValue, int minLength, int maxLength) {
			this.typeValue = typeValue;
			this.minLength = minLength;
			this.maxLength = maxLength;
		}

		private static void assertLength(WscParseType key, int length)
				throws FormatException {
			if (length < key.getMinLength()) {
				throw new FormatException("Wsc Out of length min="
						+ key.getMinLength() + " cause=" + length + "  type="
						+ key.name());
			}
			if (length > key.getMaxLength()) {
				throw new FormatException("Wsc Out of length max="
						+ key.getMaxLength() + " cause=" + length + "  type="
						+ key.name());
			}
		}

		static WscParseType valueOfType(int typeValue) {
			for (WscParseType key : values()) {
				if (key.getTypeValue() == typeValue) {
					return key;
				}
			}
			return UNKNOWN;
		}

		abstract void parse(NdefWscRecord src, ByteBuffer content)
				throws FormatException;
	}

	/**
	 * The record id is copied onto the result before the payload is walked; elements may arrive in
	 * any order, and repeated Version elements overwrite earlier ones.
	 */
	public static NdefWscRecord parse(NdefRecord record)
			throws FormatException {
		Log.d(TAG, "parse id=" + MyUty.byteArrayToString(record.getId()));
		NdefWscRecord result = new NdefWscRecord();
		result.setId(record.getId());

		final ByteBuffer in = ByteBuffer.wrap(record.getPayload()).order(
				ByteOrder.BIG_ENDIAN);

		while (in.hasRemaining()) {

			int typeValue = in.getShort() & 0xffff;

			WscParseType key = WscParseType.valueOfType(typeValue);

			if (WscParseType.UNKNOWN.equals(key)) {
				Log.w(TAG, String.format("skip wsc type=%x", typeValue));
			}
			key.parse(result, in);
		}

		return result;
	}

	public String getVersionString() {
		// High nibble and low nibble joined with a dot, e.g. 0x20 (32) gives 32/16=2 and 32%16=0,
		// so "2.0".
		return getVersion() / 0x10 + "." + getVersion() % 0x10;
	}

	@Override
	public String toString() {
		try {
			// Starts from the JSON produced by the superclass, adds version as a string, and
			// stores the credentials array under the key "Credential", each item re-parsed from
			// its own JSON string.
			JSONObject result = new JSONObject(super.toString());
			JSONArray temp = new JSONArray();

			result.put("version", getVersionString());

			for (Credential key : getCredentialList()) {
				temp.put(new JSONObject(key.toString()));
			}

			result.put(Credential.class.getSimpleName(), temp);

			return result.toString(2);
		} catch (JSONException e) {
			return "{ \"" + getClass().getSimpleName() + "\" : \""
					+ super.toString() + "\" }";
		}
	}
}
