/*
 * Builds and parses a command/service exchange carried in one NDEF record whose payload is itself
 * two raw NDEF records: a nine-byte command record (protocol version, magic byte, command type,
 * master and slave function, platform, status) and a service record (a service code, a count TLV,
 * then network-info TLVs). An outgoing instance is prepared with initRequestConfig,
 * setRequestSvcCmd and addNwInfo, then turned into a message with toNdefMessage. A received
 * message goes through parse, which fills a fresh instance with its network entries and error
 * TLVs, and checkNotError then decides whether the reply can be used. Enum fields map to wire
 * codes through getValue and back through enumValueOf, which falls back to a default for unknown
 * codes, and all multibyte fields are big-endian.
 */
package com.obvovan.mfc.bbeam.nfc;

import android.annotation.TargetApi;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;
import android.util.Log;

import com.obvovan.mfc.bbeam.nfc.exception.BBeamErrorExceptionList;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamPrintErrorException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamScanErrorException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamSystemErrorException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamUnknownErrorException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamWifiDirectErrorException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamWrongNwInfoException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamWrongResponseException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamWrongSvcCmdException;
import com.obvovan.mfc.bbeam.nfc.exception.NFCUnsupportedBrotherDevice;
import com.obvovan.mfc.bbeam.nfc.exception.NdefParseException;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import lombok.Getter;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
@Getter
public class NdefBBeam {
	private static final String TAG = NdefBBeam.class.getSimpleName();
	/**
	 * Empty type and ID used for every record built in this class, the outer one and both inner
	 * ones.
	 */
	private static final byte[] NULL_BYTE_ARRAY = new byte[0];

	/**
	 * Byte order of every buffer built or read here; NdefHeader.parse also forces big-endian on
	 * its own and restores the caller's order afterwards.
	 */
	static final ByteOrder BBEAM_ENDIAN = ByteOrder.BIG_ENDIAN;

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("NdefBBeam");
		sb.append("(cmdMagicNumber=").append(getCmdMagicNumber());
		sb.append(", cmdType=").append(getCmdType());
		sb.append(", cmdFunctionMaster=").append(getCmdFunctionMaster());
		sb.append(", cmdFunctionSlave=").append(getCmdFunctionSlave());
		sb.append(", platform=").append(getPlatform());
		sb.append(", status=").append(getStatus());
		sb.append(", requestSvcCmd=").append(getRequestSvcCmd());
		sb.append(", responseSvcCmd=").append(getResponseSvcCmd());
		sb.append(", nwInfoList=").append(getNwInfoList());
		sb.append(", errorExceptionList=").append(getErrorExceptionList());
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Compares field by field through the getters, the two lists through their own equals;
	 * canEqual lets a subclass that overrides it refuse equality, so the relation stays symmetric.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof NdefBBeam)) return false;
		final NdefBBeam other = (NdefBBeam)o;
		if (!other.canEqual(this)) return false;
		if (this.getCmdMagicNumber() != other.getCmdMagicNumber()) return false;
		final Object this$cmdType = this.getCmdType();
		final Object other$cmdType = other.getCmdType();
		if (this$cmdType == null ? other$cmdType != null : !this$cmdType.equals(other$cmdType)) return false;
		final Object this$cmdFunctionMaster = this.getCmdFunctionMaster();
		final Object other$cmdFunctionMaster = other.getCmdFunctionMaster();
		if (this$cmdFunctionMaster == null ? other$cmdFunctionMaster != null : !this$cmdFunctionMaster.equals(other$cmdFunctionMaster)) return false;
		final Object this$cmdFunctionSlave = this.getCmdFunctionSlave();
		final Object other$cmdFunctionSlave = other.getCmdFunctionSlave();
		if (this$cmdFunctionSlave == null ? other$cmdFunctionSlave != null : !this$cmdFunctionSlave.equals(other$cmdFunctionSlave)) return false;
		final Object this$platform = this.getPlatform();
		final Object other$platform = other.getPlatform();
		if (this$platform == null ? other$platform != null : !this$platform.equals(other$platform)) return false;
		final Object this$status = this.getStatus();
		final Object other$status = other.getStatus();
		if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
		final Object this$requestSvcCmd = this.getRequestSvcCmd();
		final Object other$requestSvcCmd = other.getRequestSvcCmd();
		if (this$requestSvcCmd == null ? other$requestSvcCmd != null : !this$requestSvcCmd.equals(other$requestSvcCmd)) return false;
		final Object this$responseSvcCmd = this.getResponseSvcCmd();
		final Object other$responseSvcCmd = other.getResponseSvcCmd();
		if (this$responseSvcCmd == null ? other$responseSvcCmd != null : !this$responseSvcCmd.equals(other$responseSvcCmd)) return false;
		final Object this$nwInfoList = this.getNwInfoList();
		final Object other$nwInfoList = other.getNwInfoList();
		if (this$nwInfoList == null ? other$nwInfoList != null : !this$nwInfoList.equals(other$nwInfoList)) return false;
		final Object this$errorExceptionList = this.getErrorExceptionList();
		final Object other$errorExceptionList = other.getErrorExceptionList();
		if (this$errorExceptionList == null ? other$errorExceptionList != null : !this$errorExceptionList.equals(other$errorExceptionList)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof NdefBBeam;
	}

	/**
	 * Combines the same fields that equals compares, with 59 as multiplier and 43 in place of a
	 * null field, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getCmdMagicNumber();
		final Object $cmdType = this.getCmdType();
		result = result * PRIME + ($cmdType == null ? 43 : $cmdType.hashCode());
		final Object $cmdFunctionMaster = this.getCmdFunctionMaster();
		result = result * PRIME + ($cmdFunctionMaster == null ? 43 : $cmdFunctionMaster.hashCode());
		final Object $cmdFunctionSlave = this.getCmdFunctionSlave();
		result = result * PRIME + ($cmdFunctionSlave == null ? 43 : $cmdFunctionSlave.hashCode());
		final Object $platform = this.getPlatform();
		result = result * PRIME + ($platform == null ? 43 : $platform.hashCode());
		final Object $status = this.getStatus();
		result = result * PRIME + ($status == null ? 43 : $status.hashCode());
		final Object $requestSvcCmd = this.getRequestSvcCmd();
		result = result * PRIME + ($requestSvcCmd == null ? 43 : $requestSvcCmd.hashCode());
		final Object $responseSvcCmd = this.getResponseSvcCmd();
		result = result * PRIME + ($responseSvcCmd == null ? 43 : $responseSvcCmd.hashCode());
		final Object $nwInfoList = this.getNwInfoList();
		result = result * PRIME + ($nwInfoList == null ? 43 : $nwInfoList.hashCode());
		final Object $errorExceptionList = this.getErrorExceptionList();
		result = result * PRIME + ($errorExceptionList == null ? 43 : $errorExceptionList.hashCode());
		return result;
	}

	/**
	 * Defaults to 0x55 for outgoing messages; doParse overwrites it with the received byte read as
	 * a signed value, so a received byte of 0x80 or more becomes negative.
	 */
	private int cmdMagicNumber = 0x55;

	/**
	 * Decides which service code createSvcPayload writes and doParse reads: Request uses
	 * requestSvcCmd, any other type uses responseSvcCmd.
	 */
	private CmdType cmdType = CmdType.Request;
	public NdefBBeam setCmdType(CmdType cmdType) {
        this.cmdType = cmdType;
        return this;
    }

	public static enum CmdType  implements BBeamEnumInteface<Byte> {
		UNKNOWN(0),
		Request(0x80),
		Response(0x40);

		/**
		 * Cached because values() returns a new array on each call, and enumValueOf scans this
		 * array on every lookup.
		 */
		static final CmdType[] VALUES = CmdType.values();

		private final Byte value;

		@Override
		public Byte getValue() {
			return value;
		}

		CmdType(int value) {
			this.value = Cast.unsignedByte(value);
		}
	}

	private CmdFunction cmdFunctionMaster = CmdFunction.UNKNOWN;
	private CmdFunction cmdFunctionSlave = CmdFunction.UNKNOWN;

	public static enum CmdFunction  implements BBeamEnumInteface<Byte> {
		UNKNOWN(0),
		MFP(0x01),
		IPS(0x02);

		static final CmdFunction[] VALUES = CmdFunction.values();

		private final Byte value;

		@Override
		public Byte getValue() {
			return value;
		}

		CmdFunction(int value) {
			this.value = Cast.unsignedByte(value);
		}
	}

	/**
	 * Defaults to Android, but initRequestConfig resets it to UNKNOWN, which is then sent as
	 * 0x0000.
	 */
	private PlatForm platform = PlatForm.Android;

	/**
	 * Platform travels as a two-byte field, unlike the single-byte codes of the other enums.
	 */
	public static enum PlatForm  implements BBeamEnumInteface<Short> {
		UNKNOWN(0),
		Android(1),
		Win8(2),
		iOS(3),
		Broadcom(128);

		static final PlatForm[] VALUES = PlatForm.values();

		private final Short value;

		@Override
		public Short getValue() {
			return value;
		}

		PlatForm(int value) {
			this.value = Cast.unsignedShort(value);
		}
	}

	private Status status = Status.UNKNOWN;

	public static enum Status  implements BBeamEnumInteface<Byte> {
		UNKNOWN(0x00),
    	OK(0x01),
		ERR_NFC(0x02);

		static final Status[] VALUES = Status.values();

		private final Byte value;

		@Override
		public Byte getValue() {
			return value;
		}

		Status(int value) {
			this.value = Cast.unsignedByte(value);
		}
	}

	/**
	 * Sent only when cmdType is Request; while it stays INVALID_PARAMETER, createSvcPayload writes
	 * a network count of zero and leaves the list out.
	 */
	private RequestSvcCmd requestSvcCmd = RequestSvcCmd.INVALID_PARAMETER;
	public NdefBBeam setRequestSvcCmd(RequestSvcCmd requestSvcCmd) {
        this.requestSvcCmd = requestSvcCmd;
        return this;
    }

	public static enum RequestSvcCmd  implements BBeamEnumInteface<Byte> {
		INVALID_PARAMETER(0x00),
		HANDOVERONLY(0x01),
		PRINT(0x02),
		SCAN(0x03),
		CONNECT(0x04);

		static final RequestSvcCmd[] VALUES = RequestSvcCmd.values();

		private final Byte value;

		@Override
		public Byte getValue() {
			return value;
		}

		RequestSvcCmd(int value) {
			this.value = Cast.unsignedByte(value);
		}
	}

	/**
	 * Filled by doParse for any reply whose type is not Request, and tested by checkNotError
	 * through isSuccess.
	 */
	private ResponseSvcCmd responseSvcCmd = ResponseSvcCmd.UNKNOWN;

	public static enum ResponseSvcCmd  implements BBeamEnumInteface<Byte> {
		UNKNOWN(0x00),
    	OK_NOHANDOVER(0x01),
		OK_HANDOVER(0x02),
		ERR_ARGS(0x03),
		ERR_MFP(0x04);

		/**
		 * Only the two OK codes count as success; UNKNOWN, ERR_ARGS and ERR_MFP all make
		 * checkNotError throw.
		 */
		public boolean isSuccess() {
			return OK_NOHANDOVER.equals(this) || OK_HANDOVER.equals(this);
		}

		static final ResponseSvcCmd[] VALUES = ResponseSvcCmd.values();

		private final Byte value;

		@Override
		public Byte getValue() {
			return value;
		}

		ResponseSvcCmd(int value) {
			this.value = Cast.unsignedByte(value);
		}
	}

	/**
	 * Owned by this instance and never replaced: outgoing entries arrive through addNwInfo,
	 * received ones through parseServiceDataArrays.
	 */
	private final NwInfoList nwInfoList = new NwInfoList();

	/**
	 * Holds error TLVs of types 0x100 to 0x1FF in the order they were read; checkNotError throws
	 * only the first.
	 */
	private final BBeamErrorExceptionList errorExceptionList = new BBeamErrorExceptionList();

	/**
	 * Prepares a request from the IPS side to the MFP side; requestSvcCmd and the network list are
	 * left as they are, so the service code must still be set for any list to be sent.
	 */
	public NdefBBeam initRequestConfig() {
        cmdType = CmdType.Request;
        cmdFunctionMaster = CmdFunction.IPS;
        cmdFunctionSlave = CmdFunction.MFP;
        platform = PlatForm.UNKNOWN;
        status = Status.UNKNOWN;
		return this;
	}

	/**
	 * Delegates to the list's own addNwInfo and hands back whatever that returns.
	 */
	public NwInfoList addNwInfo(NwInfo nwInfo) {
		return getNwInfoList().addNwInfo(nwInfo);
	}

	/**
	 * Gives every wire-code enum a common getValue, so enumValueOf can search any of them.
	 */
	private interface BBeamEnumInteface<V extends Object> {
		V getValue();
	}

	/**
	 * Reverse lookup from wire value to constant by linear search with equals on the boxed value,
	 * so the value must be of the same boxed type (Byte or Short) as getValue; an unmatched value,
	 * such as a type byte of 0x20, yields defaultValue rather than an exception.
	 */
	static <E extends Enum<E> & BBeamEnumInteface<V>, V extends Object> E enumValueOf(
		E[] values,
		E defaultValue,
		V value
	) {
		for (final E e : values) {
			if (((BBeamEnumInteface<V>)e).getValue().equals(value)) {
				return e;
			}
		}
		return defaultValue;
	}

	/**
	 * 対応できないエラー応答時に例外を上げます。
	 */
	public void checkNotError() throws BBeamException {
		// Checks run in a fixed order: reported device errors, then reply type, then service code,
		// then each network entry; so a reply carrying an error TLV reports that error even when
		// its service code is OK.
		if (!getErrorExceptionList().isEmpty()) {
			throw getErrorExceptionList().get(0);
		}
		if (!CmdType.Response.equals(cmdType)) {
			throw new BBeamWrongResponseException(
				"cmdType != Response. see detail NdefBBeam#getCmdType."
			).setNdefBBeam(this);
		}
		if (!responseSvcCmd.isSuccess()) {
			throw new BBeamWrongSvcCmdException(
				"wrong responce svccode. see detail for NdefBBeam#getResponseSvcCmd."
			).setNdefBBeam(this);
		}
		{
			int index0 = 0;
			// index0 is the entry's position in nwInfoList and is attached to the exception, so
			// the caller can tell which entry failed.
			for (NwInfo nwInfo : nwInfoList) {
				if (!nwInfo.isValidateRecivedData()) {
					throw new BBeamWrongNwInfoException(
						"wrong NwInfo"
					).setNwInfo(
						nwInfo
					).setIndex0(
						index0
					).setNdefBBeam(this);
				}
				index0++;
			}
		}
	}

	public NdefMessage toNdefMessage() {
		Log.d(TAG, "toNdefMessage()");

		// One 2048-byte scratch array serves all three steps: each create method fills it from
		// index 0 and copies its record out before the next step overwrites it, and it is then
		// reused to join the two records; output above 2048 bytes makes put throw
		// BufferOverflowException.
		final byte[] cache = new byte[2048];
		final byte[] cmdPayload = createCmdPayload(cache);
		final byte[] svcPayload = createSvcPayload(cache);
		final ByteBuffer output = ByteBuffer.wrap(cache).order(BBEAM_ENDIAN);
		if (cmdPayload != null) output.put(cmdPayload);
		if (svcPayload != null) output.put(svcPayload);

		// The outer payload is the two inner records back to back, which is the layout doParse
		// expects in records[0].
		final byte[] ndefPayload = Arrays.copyOf(output.array(), output.position());
		final NdefRecord ndefRecord = new NdefRecord(
			NdefRecord.TNF_UNKNOWN,
			NULL_BYTE_ARRAY, // type
			NULL_BYTE_ARRAY, // id
			ndefPayload
		);
		return new NdefMessage(new NdefRecord[] {ndefRecord});
	}

	private byte[] createCmdPayload(final byte[] cache) {
		// Nine payload bytes in total: version 2, magic, type, master, slave, platform, status.
		final ByteBuffer output = ByteBuffer.wrap(cache).order(BBEAM_ENDIAN);

		// protocol version
		output.putShort(Cast.unsignedShort(2));

		// cmd マジックナンバー
		output.put(Cast.unsignedByte(cmdMagicNumber));

		// cmd type
		output.put(Cast.unsignedByte(cmdType.getValue()));
		// cmd functionMaster
		output.put(cmdFunctionMaster.getValue());
		// cmd functionSlave
		output.put(cmdFunctionSlave.getValue());

		// cmd platform
		output.putShort(platform.getValue());

		// cmd status
		output.put(status.getValue());

		// ---
		final byte[] ndefPayload = Arrays.copyOf(output.array(), output.position());
		final NdefRecordLocal ndefRecord = new NdefRecordLocal(
			NdefRecord.TNF_UNKNOWN,
			NULL_BYTE_ARRAY, // type
			NULL_BYTE_ARRAY, // id
			ndefPayload
		);
		final byte[] ndefBytes = ndefRecord.toByteArray();

		// With this flag gone, the command record, which comes first, does not announce the end of
		// the inner pair.
		ndefBytes[0] &= ~0x40; // clear ME
		return ndefBytes;
	}

	private byte[] createSvcPayload(final byte[] cache) {
		// Payload is the service code, then a TLV of type 0 and length 2 holding the entry count,
		// then one TLV per entry.
		final ByteBuffer output = ByteBuffer.wrap(cache).order(BBEAM_ENDIAN);

		// svccmd
		output.put(
			(CmdType.Request.equals(cmdType)
				? requestSvcCmd.getValue()
				: responseSvcCmd.getValue()
			)
		);

		// nwtype tlv
		if (CmdType.Request.equals(cmdType) && RequestSvcCmd.INVALID_PARAMETER.equals(requestSvcCmd)) {
			// In this branch the count is zero whatever nwInfoList holds, giving a seven-byte
			// payload including the service code.
			output.putShort(Cast.unsignedShort(0)); // NwType
			output.putShort(Cast.unsignedShort(2)); // NwInfoLength
			output.putShort(Cast.unsignedShort(0)); // numberOfNwInfo
		} else {
			output.putShort(Cast.unsignedShort(0)); // NwType
			output.putShort(Cast.unsignedShort(2)); // NwInfoLength
			output.putShort(Cast.unsignedShort(nwInfoList.size())); // numberOfNwInfo

			// nwinfo list
			final int length = nwInfoList.size();
			// Each entry goes out as a two-byte type, a two-byte length and its value bytes; null
			// entries and entries whose toTLV returns null are skipped.
			for (int i0 = 0; i0 < length; i0++) {
				final NwInfo nwInfo = nwInfoList.get(i0);
				if (nwInfo == null) continue;

				final TLV nwTlv = nwInfo.toTLV();
				if (nwTlv == null) continue;

				output.putShort(Cast.unsignedShort(nwTlv.type));
				output.putShort(Cast.unsignedShort(nwTlv.length));
				output.put(nwTlv.value);
			}
		}

		final byte[] ndefPayload = Arrays.copyOf(output.array(), output.position());
		final NdefRecordLocal ndefRecord = new NdefRecordLocal(
			NdefRecord.TNF_UNKNOWN,
			NULL_BYTE_ARRAY, // type
			NULL_BYTE_ARRAY, // id
			ndefPayload
		);
		final byte[] ndefBytes = ndefRecord.toByteArray();

		// With this flag gone, the service record, placed second, does not claim to begin the
		// inner pair.
		ndefBytes[0] &= 0x7F; // clear MB
		return ndefBytes;
	}

	public static enum NwType  implements BBeamEnumInteface<Short> {
		UNKNOWN(0x00),
    	ADHOC(0x8000),
		INFRASTRUCTURE(0x8001),
		WIFIDIRECT(0x8002);

		/**
		 * Accepts 0x8000 to 0x8004 inclusive; masking with 0xFFFF compares ADHOC's unsigned value
		 * whatever sign the stored Short has. Types 0x8003 and 0x8004 have no constant here but
		 * are still taken as network info by parseServiceDataArrays.
		 */
		public static boolean isInRange(int type) {
			return (
				type >= (ADHOC.getValue() & 0xFFFF) &&
				type <= 0x8004
			);
		}

		static final NwType[] VALUES = NwType.values();

		private final Short value;

		@Override
		public Short getValue() {
			return value;
		}

		NwType(int value) {
			this.value = Cast.unsignedShort(value);
		}
	}

	/**
	 * A ByteBuffer underflow or overflow while reading, such as a truncated field or TLV, is
	 * reported as FormatException; other failures pass through from doParse unchanged.
	 */
	public static NdefBBeam parse(NdefMessage msg) throws FormatException, NFCUnsupportedBrotherDevice {
		try {
			return doParse(msg);
		} catch (BufferUnderflowException e) {
			throw new FormatException("wrong ndef payload size BufferUnderflowException");
		} catch (BufferOverflowException e) {
			throw new FormatException("wrong ndef payload size BufferOverflowException");
		}
	}

	private static NdefBBeam doParse(NdefMessage msg) throws FormatException, NFCUnsupportedBrotherDevice {
		if (msg == null) {
			throw new NdefParseException("msg=null");
		}

		final NdefRecord[] records = msg.getRecords();
		if (records == null || records.length < 1) {
			throw new NdefParseException("no record found");
		}

		// Only the first record is read; its payload holds the two inner records that
		// toNdefMessage writes.
		final byte[] payload = records[0].getPayload();
		if (payload == null || payload.length < 1) {
			throw new NdefParseException("no payload");
		}

		final ByteBuffer input = ByteBuffer.wrap(payload).order(BBEAM_ENDIAN);
		if (input == null || input.array().length < 1) {
			throw new NdefParseException("Payload is 0");
		}

		// parse header
		final NdefHeader ndefCmdHeader = NdefHeader.parse(input);
		if (ndefCmdHeader == null) {
			throw new NdefParseException("no ndefCmdHeader");
		}
		// A four-byte length with its top bit set reads as negative; such a length, or one beyond
		// the bytes left, is rejected before any view is made.
		if (ndefCmdHeader.payloadLength < 0 || ndefCmdHeader.payloadLength > input.remaining()) {
			throw new NdefParseException("wrong cmd payload size=" + ndefCmdHeader.payloadLength);
		}
		// A view over the same array, starting after the header and limited to the announced
		// length, so reads past it underflow instead of spilling into the service record; input is
		// then moved past it.
		final ByteBuffer cmdPayload = ByteBuffer.wrap(
			input.array(),
			input.position(),
			ndefCmdHeader.payloadLength
		).order(BBEAM_ENDIAN);
		if (cmdPayload == null) {
			throw new NdefParseException("There is no CMD_PAYLOAD");
		}
		input.position(input.position() + ndefCmdHeader.payloadLength);

		// parse header
		final NdefHeader ndefSvcHeader = NdefHeader.parse(input);
		// Same checks for the service record, which begins right after the command payload.
		if (ndefSvcHeader.payloadLength < 0 || ndefSvcHeader.payloadLength > input.remaining()) {
			throw new NdefParseException("wrong svc payload size=" + ndefSvcHeader.payloadLength);
		}
		final ByteBuffer svcPayload = ByteBuffer.wrap(
			input.array(),
			input.position(),
			ndefSvcHeader.payloadLength
		).order(BBEAM_ENDIAN);
		if (svcPayload == null) {
			throw new NdefParseException("There is no SVC_PAYLOAD");
		}

		// ---
		final NdefBBeam cmd = new NdefBBeam();

		// protocol version
		final short protocolVersion = cmdPayload.getShort();
		// Versions up to 2 pass, such as 1 or 2, while 3 is rejected; the field is read as a
		// signed short.
		if (protocolVersion > 2) {
			throw new NdefParseException("invalid protocol version="+protocolVersion);
		}

		// cmd マジックナンバー
		cmd.cmdMagicNumber = cmdPayload.get();

		// cmd type
		cmd.cmdType = enumValueOf(CmdType.VALUES, CmdType.UNKNOWN, cmdPayload.get());
		// cmd functionMaster
		cmd.cmdFunctionMaster = enumValueOf(CmdFunction.VALUES, CmdFunction.UNKNOWN, cmdPayload.get());
		// cmd functionSlave
		cmd.cmdFunctionSlave = enumValueOf(CmdFunction.VALUES, CmdFunction.UNKNOWN, cmdPayload.get());

		// cmd platform
		cmd.platform = enumValueOf(PlatForm.VALUES, PlatForm.UNKNOWN, cmdPayload.getShort());

		// cmd status
		cmd.status = enumValueOf(Status.VALUES, Status.UNKNOWN, cmdPayload.get());

		// Must come before svcPayload.get(): a model replying with magic byte 0x55 and an empty
		// service record would otherwise fail with an underflow reported as a format error rather
		// than as an unsupported device.
		if (ndefSvcHeader.payloadLength == 0 && cmd.cmdMagicNumber == 0x55) {
			throw new com.obvovan.mfc.bbeam.nfc.exception.NFCUnsupportedBrotherDevice("The model doesn't support iPrint&Scan with NFC.");
		}

		// Only the code that matches the type is read; the other is reset to its default, so a
		// parsed object never carries both.
		if (CmdType.Request.equals(cmd.cmdType)) {
			cmd.requestSvcCmd = enumValueOf(RequestSvcCmd.VALUES, RequestSvcCmd.INVALID_PARAMETER, svcPayload.get());
			cmd.responseSvcCmd = ResponseSvcCmd.UNKNOWN;

		} else {
			cmd.requestSvcCmd = RequestSvcCmd.INVALID_PARAMETER;
			cmd.responseSvcCmd = enumValueOf(ResponseSvcCmd.VALUES, ResponseSvcCmd.UNKNOWN, svcPayload.get());
		}

		// parse nwinfo list
		parseServiceDataArrays(cmd, svcPayload, TLV.parse(svcPayload).getShortValue(-1));

		return cmd;
	}

	/**
	 * Reads numberOfNw TLVs, a count taken from the short value of the type 0, length 2 TLV
	 * following the service code; zero or a negative count reads nothing. Types 0x8000 to 0x8004
	 * become NwInfo entries, 0x100 to 0x1FF become error exceptions, and any other type is
	 * consumed and dropped while still using up one of the count.
	 */
	private static NdefBBeam parseServiceDataArrays(NdefBBeam cmd, ByteBuffer svcPayload, int numberOfNw) throws NdefParseException {
		for (int i0 = 0; i0 < numberOfNw; i0++) {
			final TLV nwTlv = TLV.parse(svcPayload);

			if (NwType.isInRange(nwTlv.type)) {
				final NwInfo nwInfo = NwInfo.parse(nwTlv);

				cmd.nwInfoList.add(nwInfo);

			} else if (nwTlv.type >= 0x100 && nwTlv.type <= 0x1FF) {

				// error TLV
				switch (nwTlv.type) {
					// Types 0x100 to 0x103 each map to their own exception carrying the TLV's
					// short value; any other type in the error range, such as 0x1A0, becomes
					// BBeamUnknownErrorException.
					case 0x100 : {
						cmd.errorExceptionList.add(
							new BBeamSystemErrorException(
								nwTlv.getShortValue(-1)
							)
						);
						break;
					}
					case 0x101 : {
						cmd.errorExceptionList.add(
							new BBeamPrintErrorException(
								nwTlv.getShortValue(-1)
							)
						);
						break;
					}
					case 0x102 : {
						cmd.errorExceptionList.add(
							new BBeamScanErrorException(
								nwTlv.getShortValue(-1)
							)
						);
						break;
					}
					case 0x103 : {
						cmd.errorExceptionList.add(
							new BBeamWifiDirectErrorException(
								nwTlv.getShortValue(-1)
							)
						);
						break;
					}
					default : {
						cmd.errorExceptionList.add(
							new BBeamUnknownErrorException(
								nwTlv.getShortValue(-1)
							)
						);
						break;
					}
				}
			}
		}
		return cmd;
	}

	/**
	 * 規定NDEFフォーマットヘッダー
	 */
	private static class NdefHeader {
		/**
		 * First byte of an NDEF record header: the flag bits (MB 0x80, ME 0x40, SR 0x10) together
		 * with the TNF.
		 */
		int identifier; // 1 bytes
		int typeLength; // 1
		int payloadLength; // 4 or 1

		/**
		 * Reads the flags byte, the type-length byte, and a payload length of one byte when SR
		 * (0x10) is set or four bytes otherwise: 0x15 0x00 0x09 gives 9, while 0x05 0x00 0x00 0x00
		 * 0x01 0x00 gives 256. No type or ID bytes are skipped, so the buffer is left just after
		 * the length field.
		 */
		static NdefHeader parse(ByteBuffer input) {
			NdefHeader ret = new NdefHeader();
			if (input != null) {
				final ByteOrder orig = input.order();
				// NDEF lengths are big-endian; the caller's order is put back once the fields are
				// read.
				input.order(ByteOrder.BIG_ENDIAN);

				ret.identifier = input.get() & 0xFF;
				ret.typeLength = input.get() & 0xFF;

				if ((ret.identifier & 0x10) != 0) {
					ret.payloadLength = input.get() & 0xFF;
				} else {
					ret.payloadLength = input.getInt();
				}

				input.order(orig);

			} else {
				// Null comes back only for a null buffer; a short buffer throws
				// BufferUnderflowException instead.
				ret = null;
			}
			return ret;
		}

		public String toString() {
			final StringBuffer sb = new StringBuffer();
			sb.append("identifier" + "=" + identifier);
			sb.append(", " + "typeLength" + "=" + typeLength);
			sb.append(", " + "payloadLength" + "=" + payloadLength);
			return sb.toString();
		}
	}
}
