/*
 * Turns a run of encoded bits into text by moving through three encodation modes, numeric,
 * alphanumeric and ISO/IEC 646, each read by its own segment decoder. parsingState holds the
 * current bit position and mode, and buffer collects the characters of the current segment; both
 * fields are reused by every call, so one instance serves one decode at a time. decodeInformation
 * calls decodeSegment repeatedly, hands each segment's text to FieldParser, and carries a leftover
 * digit forward until the position stops moving. Within a segment, decodeGeneralSegment dispatches
 * on the mode, and short bit patterns after a run switch it.
 */
package rss.expanded.decoder;

import bitsource.BitSource;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.oned.rss.expanded.decoders.CurrentParsingState;

public final class FieldDecoder {

	public final CurrentParsingState parsingState = new CurrentParsingState();
	public final StringBuilder buffer = new StringBuilder();

	public final BitSource bits;

	public FieldDecoder(BitSource bits) {
		this.bits = bits;
	}

	/**
	 * Reads bitSize bits from initialPos as an unsigned number, most significant bit first: bits
	 * 1,0,1 give 0b101 = 5. A bitSize up to 31 keeps the result non-negative.
	 */
	public static int extractBits(BitSource bits, int initialPos, int bitSize) {
		int bitsRead = 0;
		for (int i = 0; i < bitSize; i++) {
			if (bits.get(initialPos + i)) {
				bitsRead |= 1 << (bitSize - i - 1);
			}
		}
		return bitsRead;
	}

	/**
	 * Each pass decodes one segment from currentPosition, seeded with any digit held back by the
	 * previous pass, and appends FieldParser's result to unparsedFNC1Codes when it is not null;
	 * the caller's builder is both filled and returned as text.
	 */
	public String decodeInformation(StringBuilder unparsedFNC1Codes,
			int currentPosition) throws NotFoundException, FormatException {
		String remaining = null;
		while (true) {
			DecodedInformation decodedInformation = decodeSegment(
					currentPosition, remaining);
			String parsedFields = FieldParser.parseFields(decodedInformation
					.getNewString());
			if (parsedFields != null) {
				unparsedFNC1Codes.append(parsedFields);
			}
			remaining = decodedInformation.isRemaining() ? String
					.valueOf(decodedInformation.getRemainingValue()) : null;
			if (currentPosition == decodedInformation.getNewPosition()) { // No further
																			// decoding
																			// possible
				break;
			}
			currentPosition = decodedInformation.getNewPosition();
		}

		return unparsedFNC1Codes.toString();
	}

	/**
	 * Clears the shared buffer first, so no text from an earlier segment survives except the
	 * remaining value passed in. The result records where parsing stopped, plus the held-back
	 * value when the segment ended with one.
	 */
	public DecodedInformation decodeSegment(int currentPosition, String remaining)
			throws FormatException {
		buffer.setLength(0);

		if (remaining != null) {
			buffer.append(remaining);
		}
		parsingState.setPosition(currentPosition);
		DecodedInformation parsingInfo = decodeGeneralSegment();
		if (parsingInfo != null && parsingInfo.isRemaining()) {
			return new DecodedInformation(parsingState.getPosition(),
					buffer.toString(), parsingInfo.getRemainingValue()
			);
		}
		return new DecodedInformation(parsingState.getPosition(), buffer.toString());
	}

	/**
	 * Loops until a block reports it is finished or a pass leaves the position unchanged. A pass
	 * that moved without finishing means a run ended and may have switched mode, so the next pass
	 * reads in the new mode: alphanumeric text followed by 000 skips three bits, sets numeric mode
	 * and loops. The local named remaining holds the block's finished flag.
	 */
	private DecodedInformation decodeGeneralSegment()
			throws FormatException {
		while (true) {
			int currentPosition = parsingState.getPosition();
			boolean remaining;
			DecodedBlock parsingBlock;
			if (parsingState.isAlpha()) {
				parsingBlock = decodeAlphanumericSegment();
				remaining = parsingBlock.isFinished();
			} else if (parsingState.isIsoIec646()) {
				parsingBlock = decodeIsoSegment();
				remaining = parsingBlock.isFinished();
			} else {
				parsingBlock = decodeNumericSegment();
				remaining = parsingBlock.isFinished();
			}

			boolean positionChanged = currentPosition != parsingState.getPosition();
			if (!positionChanged && !remaining) {
				return parsingBlock.getDecodedInformation();
			}
			if (remaining) {
				return parsingBlock.getDecodedInformation();
			}
		}
	}

	/**
	 * Normally reads 7 bits v and splits v - 8 into two base-11 digits: v = 48 gives 40, so 3 and
	 * 7; v = 118 gives 10 and 0. isNumericValue has already required v >= 8.
	 */
	private DecodedNumeric decodeNumeric(int pos)
			throws FormatException {
		// Fewer than 7 bits left: reads 4 bits instead and jumps to the end; 0 yields both digits
		// as 10, and any other n yields n - 1 and 10, so 4 gives 3 and 10.
		if (pos + 7 > bits.getSize()) {
			int numeric = readBits(pos, 4);
			if (numeric == 0) {
				return new DecodedNumeric(bits.getSize(),
						10, 10
				);
			}
			return new DecodedNumeric(bits.getSize(), numeric - 1,
					10
			);
		}
		int numeric = readBits(pos, 7);

		int digit1 = (numeric - 8) / 11;
		int digit2 = (numeric - 8) % 11;

		return new DecodedNumeric(pos + 7, digit1, digit2);
	}

	public int readBits(int pos, int bitsCount) {
		return extractBits(bits, pos, bitsCount);
	}

	/**
	 * True only if all three bits from pos exist and are zero; this 000 pattern switches to
	 * numeric mode.
	 */
	private boolean isNumericPadding(int pos) {
		int numBits = pos + 3;
		if (numBits > bits.getSize()) {
			return false;
		}
		for (int bit = pos; bit < numBits; ++bit) {
			if (bits.get(bit)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends characters to the shared buffer while the next bits form a valid alphanumeric value,
	 * and an FNC1 character ends the segment with a finished block. Otherwise 000 skips three bits
	 * into numeric mode; 00100 skips five bits, or goes to the end when too few remain, into
	 * ISO/IEC 646 mode; anything else leaves the mode alone.
	 */
	private DecodedBlock decodeAlphanumericSegment()
			{
		int currentPosition = parsingState.getPosition();

		StringBuilder strb = buffer;

		while (isAlphaValue(currentPosition)) {
			DecodedChar decodedChar = decodeAlphanumeric(currentPosition);
			currentPosition = decodedChar.getNewPosition();
			parsingState.setPosition(currentPosition);

			if (decodedChar.isFNC1()) {
				DecodedInformation information =
						new DecodedInformation(parsingState.getPosition(), buffer.toString());
				return new DecodedBlock(information, true);
			}

			strb.append(decodedChar.getValue());
		}

		if (isNumericPadding(currentPosition)) {
			parsingState.incrementPosition(3);
			parsingState.setNumeric();
		} else if (isAlphaTerminator(currentPosition)) {
			if (currentPosition + 5 < bits.getSize()) {
				parsingState.incrementPosition(5);
			} else {
				parsingState.setPosition(bits.getSize());
			}
			parsingState.setIsoIec646();
		}

		return new DecodedBlock(false);
	}

	/**
	 * Same structure as decodeAlphanumericSegment, except that the 00100 pattern switches back to
	 * alphanumeric mode.
	 */
	private DecodedBlock decodeIsoSegment()
			throws FormatException {
		int currentPosition = parsingState.getPosition();

		StringBuilder strb = buffer;
		while (isIsoValue(currentPosition)) {
			DecodedChar decodedChar = decodeIso646(currentPosition);
			currentPosition = decodedChar.getNewPosition();
			parsingState.setPosition(currentPosition);

			if (decodedChar.isFNC1()) {
				DecodedInformation information =
						new DecodedInformation(parsingState.getPosition(), buffer.toString());
				return new DecodedBlock(information, true);
			}

			strb.append(decodedChar.getValue());

		}

		if (isNumericPadding(currentPosition)) {
			parsingState.incrementPosition(3);
			parsingState.setNumeric();
		} else if (isAlphaTerminator(currentPosition)) {
			if (currentPosition + 5 < bits.getSize()) {
				parsingState.incrementPosition(5);
			} else {
				parsingState.setPosition(bits.getSize());
			}
			parsingState.setAlpha();
		}

		return new DecodedBlock(false);
	}

	/**
	 * A 5-bit value of 5 to 14 maps to a digit, so 7 gives '2', and 15 gives '$'. Otherwise 6 bits
	 * are read: 32 to 57 add 33 to give 'A' to 'Z', and 58 to 62 map to punctuation.
	 */
	private DecodedChar decodeAlphanumeric(int pos) {
		int numericValues = readBits(pos, 5);
		if (numericValues == 15) {
			return new DecodedChar(pos + 5, '$');
		}
		if (numericValues >= 5 && numericValues < 15) {
			return new DecodedChar(pos + 5, (char) ('0' + numericValues - 5));
		}

		numericValues = readBits(pos, 6);

		if (numericValues >= 32 && numericValues < 58) {
			return new DecodedChar(pos + 6, (char) (numericValues + 33));
		}

		switch (numericValues) {
		case 58:
			return new DecodedChar(pos + 6, '*');
		case 59:
			return new DecodedChar(pos + 6, ',');
		case 60:
			return new DecodedChar(pos + 6, '-');
		case 61:
			return new DecodedChar(pos + 6, '.');
		case 62:
			return new DecodedChar(pos + 6, '/');
		default:
			throw new IllegalStateException("Decoding invalid alphanumeric value: " + numericValues);
		}
	}

	/**
	 * Checks for 0,0,1,0,0, but only over bits that exist, so a shorter tail such as 00 or 001 at
	 * the very end also matches; at least one bit must remain.
	 */
	private boolean isAlphaTerminator(int pos) {
		if (pos + 1 > bits.getSize()) {
			return false;
		}
		for (int bit = 0; bit < 5 && bit + pos < bits.getSize(); ++bit) {
			if (bit == 2) {
				if (!bits.get(pos + 2)) {
					return false;
				}
			} else if (bits.get(pos + bit)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks for up to four zero bits and, like isAlphaTerminator, accepts a shorter all-zero tail
	 * at the end.
	 */
	private boolean isEmptyPadding(int pos) {
		if (pos + 1 > bits.getSize()) {
			return false;
		}
		for (int bit = 0; bit < 4 && bit + pos < bits.getSize(); ++bit) {
			if (bits.get(pos + bit)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts a 5-bit value of 5 to 15 or a 6-bit value of 16 to 62, checking that enough bits
	 * remain before each read. A 6-bit value from 16 to 31 has a 5-bit prefix of 8 to 15, so
	 * decodeAlphanumeric never throws for a position accepted here.
	 */
	private boolean isAlphaValue(int pos) {
		if (pos + 5 > bits.getSize()) {
			return false;
		}
		int numericValues = readBits(pos, 5);
		if (numericValues >= 5 && numericValues < 16) {
			return true;
		}
        if (pos + 6 > bits.getSize()) {
            return false;
        }
        numericValues = readBits(pos, 6);
        return numericValues >= 16 && numericValues < 63;
	}

	/**
	 * Accepts a 5-bit value of 5 to 15, a 7-bit value of 64 to 115 or an 8-bit value of 232 to
	 * 252, which are exactly the values decodeIso646 maps.
	 */
	private boolean isIsoValue(int pos) {
		if (pos + 5 > bits.getSize()) {
			return false;
		}
		int numericValues = readBits(pos, 5);
		if (numericValues >= 5 && numericValues < 16) {
			return true;
		}

		if (pos + 7 > bits.getSize()) {
			return false;
		}

		numericValues = readBits(pos, 7);
        if (numericValues >= 64 && numericValues < 116) {
            return true;
        }
        if (pos + 8 > bits.getSize()) {
            return false;
        }
        numericValues = readBits(pos, 8);
        return numericValues >= 232 && numericValues < 253;

    }

	/**
	 * A 7-bit value of 64 to 89 adds 1 to give 'A' to 'Z', and 90 to 115 adds 7 to give 'a' to
	 * 'z', so 90 gives 'a'. An unlisted 8-bit value raises FormatException.
	 */
	private DecodedChar decodeIso646(int pos) throws FormatException {
		int numericValues = readBits(pos, 5);
		if (numericValues == 15) {
			return new DecodedChar(pos + 5, '$');
		}
		if (numericValues >= 5 && numericValues < 15) {
			return new DecodedChar(pos + 5, (char) ('0' + numericValues - 5));
		}

		numericValues = readBits(pos, 7);
		if (numericValues >= 64 && numericValues < 90) {
			return new DecodedChar(pos + 7, (char) (numericValues + 1));
		}
		if (numericValues >= 90 && numericValues < 116) {
			return new DecodedChar(pos + 7, (char) (numericValues + 7));
		}

		switch (readBits(pos, 8)) {
		case 232:
			return new DecodedChar(pos + 8, '!');
		case 233:
			return new DecodedChar(pos + 8, '\"');
		case 234:
			return new DecodedChar(pos + 8, '%');
		case 235:
			return new DecodedChar(pos + 8, '&');
		case 236:
			return new DecodedChar(pos + 8, '\'');
		case 237:
			return new DecodedChar(pos + 8, '(');
		case 238:
			return new DecodedChar(pos + 8, ')');
		case 239:
			return new DecodedChar(pos + 8, '*');
		case 240:
			return new DecodedChar(pos + 8, '+');
		case 241:
			return new DecodedChar(pos + 8, ',');
		case 242:
			return new DecodedChar(pos + 8, '-');
		case 243:
			return new DecodedChar(pos + 8, '.');
		case 244:
			return new DecodedChar(pos + 8, '/');
		case 245:
			return new DecodedChar(pos + 8, ':');
		case 246:
			return new DecodedChar(pos + 8, ';');
		case 247:
			return new DecodedChar(pos + 8, '<');
		case 248:
			return new DecodedChar(pos + 8, '=');
		case 249:
			return new DecodedChar(pos + 8, '>');
		case 250:
			return new DecodedChar(pos + 8, '?');
		case 251:
			return new DecodedChar(pos + 8, '_');
		case 252:
			return new DecodedChar(pos + 8, ' ');
		default:
			throw FormatException.getFormatInstance();
		}
	}

	/**
	 * With fewer than 7 bits left, any 4 remaining bits count as a value for the short form in
	 * decodeNumeric. Otherwise it is true when any of the first four bits is set, which is the
	 * same as the 7-bit value being at least 8.
	 */
	private boolean isNumericValue(int pos) {
		int tempBitsForCurrentPosition = pos + 7;
		if (tempBitsForCurrentPosition > bits.getSize()) {
			return pos + 4 <= bits.getSize();
		}
		for (int i = pos; i < pos + 3; ++i) {
			if (bits.get(i)) {
				return true;
			}
		}
		return bits.get(pos + 3);
	}

	/**
	 * Digits are appended as ints, so a digit of 3 adds the text 3.
	 */
	private DecodedBlock decodeNumericSegment()
			throws FormatException {
		int currentPosition = parsingState.getPosition();
		int firstDigit, secondDigit;

		while (isNumericValue(currentPosition)) {
			StringBuilder strb = buffer;
			DecodedNumeric numericDecode = decodeNumeric(currentPosition);
			currentPosition = numericDecode.getNewPosition();
			parsingState.setPosition(currentPosition);

			// An FNC1 first digit finishes the segment; a real second digit is held back as the
			// remaining value, which decodeInformation feeds into the next segment.
			if (numericDecode.isFirstDigitFNC1()) {
				DecodedInformation information;
				if (numericDecode.isSecondDigitFNC1()) {
					information = new DecodedInformation(parsingState.getPosition(), buffer.toString());
				} else {
					information = new DecodedInformation(parsingState.getPosition(), buffer.toString(),
							numericDecode.getSecondDigit());
				}
				return new DecodedBlock(information, true);
			}

			firstDigit = numericDecode.getFirstDigit();
			strb.append(firstDigit);

			if (numericDecode.isSecondDigitFNC1()) {
				DecodedInformation information =
								new DecodedInformation(parsingState.getPosition(), buffer.toString());
				return new DecodedBlock(information, true);
			}
			secondDigit = numericDecode.getSecondDigit();
			strb.append(secondDigit);
		}

		// After the run, up to four zero bits switch to alphanumeric mode and skip four bits;
		// otherwise the mode stays numeric and the block is unfinished.
		if (!isEmptyPadding(currentPosition)) {
			return new DecodedBlock(false);
		}

		parsingState.setAlpha();
		parsingState.incrementPosition(4);

        return new DecodedBlock(false);


	}
}
