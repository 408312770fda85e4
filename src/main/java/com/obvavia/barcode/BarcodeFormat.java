package com.obvavia.barcode;

import com.obvavia.IntEnumUtil;

/** The barcode symbologies; their ids are the ones the native runtime uses. */
public enum BarcodeFormat implements IntEnumUtil.IntEnum {
	UNKNOWN(0), UPC_A(1), UPC_E(2), EAN_8(3), EAN_13(4), EAN_2(5), EAN_5(6), ISBN10(7), ISBN13(8), CODE_39(9),
	CODE_93(10), CODE_128(11), CODABAR(12), ITF(13), I2OF5(14), DATABAR(15), PDF_417(16), QR_CODE(17),
	DATA_MATRIX(18), AZTEC(19);

	private final int mId;

	BarcodeFormat(int id) {
		mId = id;
	}

	@Override
	public int toInt() {
		return mId;
	}

	/** The format of that id; UNKNOWN for an id that names none. */
	public static BarcodeFormat fromInt(int id) {
		return IntEnumUtil.toEnumValue(id, values(), UNKNOWN);
	}
}
