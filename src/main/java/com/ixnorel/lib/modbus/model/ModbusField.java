package com.ixnorel.lib.modbus.model;

import java.util.Locale;

/**
 * A named register of the device's table, or one bit of one.
 */
public class ModbusField {

	private final String mName;
	private final int mRegister;
	private final int mBit;
	private final double mScale;
	private final String mUnit;
	private final boolean mIsSigned;
	private final boolean mIsWritable;
	private final int mDecimals;
	private volatile int mValue;

	/**
	 * @param bit the bit of the register, or -1 for the whole register
	 */
	public ModbusField(String name, int register, int bit, double scale, String unit,
			boolean isSigned, boolean isWritable) {
		mName = name;
		mRegister = register;
		mBit = bit;
		mScale = scale;
		mUnit = unit;
		mIsSigned = isSigned;
		mIsWritable = isWritable;
		mDecimals = (int) Math.max(0, Math.round(-Math.log10(scale)));
	}

	public String getName() {
		return mName;
	}

	public int getRegister() {
		return mRegister;
	}

	public int getBit() {
		return mBit;
	}

	public String getUnit() {
		return mUnit;
	}

	public boolean isWritable() {
		return mIsWritable;
	}

	/** The raw value: the register's, or 0/1 for a bit. */
	public int getValue() {
		return mValue;
	}

	/** Takes the field's value from the content of its register. */
	public void setRegisterValue(int register) {
		if (mBit >= 0) {
			mValue = (register >> mBit) & 1;
		} else {
			mValue = mIsSigned ? (short) register : register & 0xFFFF;
		}
	}

	public double getUserValue() {
		return mValue * mScale;
	}

	public int getUserValueAsInteger() {
		return (int) Math.round(getUserValue());
	}

	public String getUserValueAsNumber() {
		return String.format(Locale.ROOT, "%." + mDecimals + "f", getUserValue());
	}

	public String getUserValueAsString() {
		return getUserValueAsNumber() + mUnit;
	}

	/**
	 * Sets the value from the text a user types, in the field's unit.
	 * @throws NumberFormatException when the text is not a number the field can hold
	 */
	public void setUserValueFromString(String text) {
		long value = Math.round(Double.parseDouble(text.trim()) / mScale);
		long min = mIsSigned ? Short.MIN_VALUE : 0;
		long max = (mBit >= 0) ? 1 : (mIsSigned ? Short.MAX_VALUE : 0xFFFF);
		if ((value < min) || (value > max)) {
			throw new NumberFormatException(text + " is out of range");
		}
		mValue = (int) value;
	}
}
