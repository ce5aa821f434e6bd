/*
 * Keeps game progress in one 176-byte record of an MIDP record store, and keeps the effects and
 * music flags in a separate store. openStore must run before loadRecords. loadRecords reads the
 * record, or writes a default one, into static byte arrays and counts. decodeScores then turns the
 * score bytes into int tables, and updateTables and updateRowTables derive the career and
 * free-play level and vehicle lists and the menu name codes from them. recordBuffer stays the
 * in-memory image of the record: resetRecords, saveFlags, updateScore and claimSlot patch their
 * bytes in it and write the whole buffer back under recordId.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SlotTable {

	/**
	 * Opened by openStore; every progress write goes to this store under recordId.
	 */
	private static RecordStore store;

	private static final String SETTINGS_STORE = "GenaSettings";

	/**
	 * Created once in openStore and advanced by loadRecords, one nextRecordId per stored record.
	 */
	private static RecordEnumeration recordEnum;

	/**
	 * Id of the last record loadRecords read, or of the one it added; every later setRecord call
	 * overwrites this record.
	 */
	private static int recordId;

	/**
	 * Only the first five of the ten slot states take part in the free-slot search and the
	 * used-slot count.
	 */
	private static final byte SLOT_SIZE = 5;

	/**
	 * -1 marks a free slot; claimSlot stores the slot's own index, so any value of 0 or more means
	 * used. Record bytes 0 to 9 mirror this array.
	 */
	private static byte[] slotStates = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	/**
	 * Allocated by updateTables with ten entries, of which only the first five are filled;
	 * findFreeSlot and claimSlot need it allocated first.
	 */
	public static int[] slotCopy;

	/**
	 * Set only by updateTables, to 2, 4 or 5 level numbers depending on how many slots are used;
	 * claimSlot reads its length before and after a claim.
	 */
	public static int[] careerLevels;

	public static int[] careerVehicles;

	/**
	 * Raw copy of record byte 175; 0 means complete, because saveFlags stores the flag inverted.
	 */
	public static byte completedFlag;

	/**
	 * Full 176-byte image of the stored record, null until loadRecords runs; every save method
	 * patches and writes this buffer.
	 */
	private static byte[] recordBuffer;

	/**
	 * Each score entry is 8 bytes: four digits of elapsed seconds, then four digits of score.
	 */
	private static final int SCORE_ENTRY_STRIDE = 8;

	/**
	 * Ten entries of 8 digit bytes, copied to and from record bytes 15 to 94.
	 */
	private static byte[] careerScoreBytes = new byte[10 * SCORE_ENTRY_STRIDE];

	/**
	 * Same layout as the career bytes, kept at record bytes 95 to 174.
	 */
	private static byte[] freePlayScoreBytes = new byte[10 * SCORE_ENTRY_STRIDE];

	/**
	 * Decoded form of careerScoreBytes: [i][0] holds elapsed seconds and [i][1] the score.
	 * decodeScores fills it and claimSlot keeps it in step.
	 */
	public static int[][] careerScores = new int[10][2];

	public static int[][] freePlayScores = new int[10][2];

	/**
	 * Loaded from record byte 10 and only ever raised, by claimSlot; updateRowTables builds this
	 * many level names.
	 */
	private static int freePlayLevelCount = 2;

	/**
	 * Loaded from record byte 11; in updateRowTables only the values 2 and 4 give a real vehicle
	 * list.
	 */
	private static int freePlayVehicleCount = 2;

	public static int[] freePlayVehicles;

	private static int recordCount;

	/**
	 * Scratch output of encodeDigits; each caller copies it out before the next call overwrites
	 * it.
	 */
	private static byte[] digitBuffer = new byte[4];
	
	/**
	 * Set by claimSlot to the number of levels and vehicles the claim added.
	 */
	public static int newLevelCount, newVehicleCount;

	/**
	 * Settings have a record store of their own, so loadRecords never meets a record that is not
	 * 176 bytes. Its one record holds the effects and music flags, 1 meaning on.
	 */
	public static void loadSettings() {
		try {
			RecordStore settings = RecordStore.openRecordStore(SETTINGS_STORE, true);
			// An empty store leaves the current MathUtil flags as they are.
			if (settings.getNumRecords() > 0) {
				// Record ids start at 1, so the first record saveSettings adds gets id 1.
				byte[] flags = settings.getRecord(1);
				MathUtil.fxEnabled = flags[0] == 1;
				MathUtil.musicEnabled = flags[1] == 1;
			}
			settings.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites record 1 when any record exists and otherwise adds it, so repeated saves keep
	 * reusing record 1.
	 */
	public static void saveSettings(boolean fxEnabled, boolean musicEnabled) {
		byte[] flags = { (byte) (fxEnabled ? 1 : 0), (byte) (musicEnabled ? 1 : 0) };
		try {
			RecordStore settings = RecordStore.openRecordStore(SETTINGS_STORE, true);
			if (settings.getNumRecords() > 0) {
				settings.setRecord(1, flags, 0, flags.length);
			} else {
				settings.addRecord(flags, 0, flags.length);
			}
			settings.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before loadRecords, which uses both store and recordEnum. The enumeration has no
	 * filter or comparator, so records come in whatever order the store gives. Failures are only
	 * printed, which leaves store null.
	 */
	public static void openStore() {
		try {
			store = RecordStore.openRecordStore("Gena", true);
			recordEnum = store.enumerateRecords(null, null, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Record layout: slot states [0..9], free-play level count [10], free-play vehicle count [11],
	// career difficulty [12], free-play difficulty [13], solved flag [14],
	// career scores [15..94], free-play scores [95..174], completion flag [175].
	public static void loadRecords() {
		try {
			recordCount = store.getNumRecords();
			// Each 176-byte record is read into the same fields, so when several exist the last
			// one enumerated wins and recordId points at it.
			for (int i = 0; i < recordCount; i++) {
				recordId = recordEnum.nextRecordId();
				recordBuffer = store.getRecord(recordId);
				// A record of another length is skipped, but recordBuffer and recordId still hold
				// it, and the else-if branches below rely on that.
				if (recordBuffer == null || recordBuffer.length != 176)
					continue;
				System.arraycopy(recordBuffer, 0, slotStates, 0, 10);
				freePlayLevelCount = recordBuffer[10];
				freePlayVehicleCount = recordBuffer[11];
				MathUtil.careerDifficulty = recordBuffer[12];
				MathUtil.freePlayDifficulty = recordBuffer[13];
				// Byte 14 is not read back here; only saveFlags and the default writers set it.
				System.arraycopy(recordBuffer, 15, careerScoreBytes, 0, careerScoreBytes.length);
				System.arraycopy(recordBuffer, 15 + careerScoreBytes.length, freePlayScoreBytes, 0, freePlayScoreBytes.length);
				// Scores stay raw bytes here; decodeScores must be called to refresh careerScores
				// and freePlayScores.
				completedFlag = recordBuffer[175];
				MathUtil.complete = completedFlag == 0;
			}
			// No records yet: write a new one from the in-memory defaults and remember its id. Both
			// flags are stored inverted (see saveFlags), so 1 is their false default.
			if (recordCount < 1) {
				recordBuffer = new byte[176];
				System.arraycopy(slotStates, 0, recordBuffer, 0, 10);
				recordBuffer[10] = (byte) freePlayLevelCount;
				recordBuffer[11] = (byte) freePlayVehicleCount;
				recordBuffer[12] = (byte) MathUtil.careerDifficulty;
				recordBuffer[13] = (byte) MathUtil.freePlayDifficulty;
				recordBuffer[14] = (byte) 1;
				System.arraycopy(careerScoreBytes, 0, recordBuffer, 15, careerScoreBytes.length);
				System.arraycopy(freePlayScoreBytes, 0, recordBuffer, 15 + careerScoreBytes.length, freePlayScoreBytes.length);
				recordBuffer[15 + careerScoreBytes.length + freePlayScoreBytes.length] = (byte) 1;
				// The id returned here becomes recordId for every later save.
				recordId = store.addRecord(recordBuffer, 0, recordBuffer.length);
			} else if (recordBuffer == null) {
				recordBuffer = new byte[176];
				System.arraycopy(slotStates, 0, recordBuffer, 0, 10);
				recordBuffer[10] = (byte) freePlayLevelCount;
				recordBuffer[11] = (byte) freePlayVehicleCount;
				recordBuffer[12] = (byte) MathUtil.careerDifficulty;
				recordBuffer[13] = (byte) MathUtil.freePlayDifficulty;
				recordBuffer[14] = (byte) 1;
				System.arraycopy(careerScoreBytes, 0, recordBuffer, 15, careerScoreBytes.length);
				System.arraycopy(freePlayScoreBytes, 0, recordBuffer, 15 + careerScoreBytes.length, freePlayScoreBytes.length);
				recordBuffer[15 + careerScoreBytes.length + freePlayScoreBytes.length] = (byte) 1;
				store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
			} else if (recordBuffer.length != 176) {
				recordBuffer = new byte[176];
				System.arraycopy(slotStates, 0, recordBuffer, 0, 10);
				recordBuffer[10] = (byte) freePlayLevelCount;
				recordBuffer[11] = (byte) freePlayVehicleCount;
				recordBuffer[12] = (byte) MathUtil.careerDifficulty;
				recordBuffer[13] = (byte) MathUtil.freePlayDifficulty;
				recordBuffer[14] = (byte) 1;
				System.arraycopy(careerScoreBytes, 0, recordBuffer, 15, careerScoreBytes.length);
				System.arraycopy(freePlayScoreBytes, 0, recordBuffer, 15 + careerScoreBytes.length, freePlayScoreBytes.length);
				recordBuffer[15 + careerScoreBytes.length + freePlayScoreBytes.length] = (byte) 1;
				store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			System.out.print(e.getMessage());
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs recordBuffer from loadRecords. Clears the slots, the career difficulty and the career
	 * scores. The free-play scores and counts are kept.
	 */
	public static void resetRecords() {
		slotStates = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		// Only the buffer is changed at byte 12; MathUtil.careerDifficulty keeps its value, so the
		// next saveFlags or claimSlot writes that value back over byte 12.
		System.arraycopy(slotStates, 0, recordBuffer, 0, 10);
		recordBuffer[12] = (byte) 0;
		careerScoreBytes = new byte[careerScoreBytes.length];
		careerScores = new int[10][2];
		System.arraycopy(careerScoreBytes, 0, recordBuffer, 15, careerScoreBytes.length);
		try {
			store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
			// With no slot used, updateTables shrinks the career lists back to the two-entry set.
			updateTables();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			System.out.print(e.getMessage());
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must follow loadRecords; without it the int tables keep their zero defaults while the record
	 * holds real scores.
	 */
	public static void decodeScores() {
		parseScores(careerScores, careerScoreBytes);
		parseScores(freePlayScores, freePlayScoreBytes);
	}

	// Each entry holds two values of four decimal digits each, most significant digit first.
	private static void parseScores(int[][] scores, byte[] bytes) {
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 2; j++) {
				int value = 0;
				for (int k = 0; k < 4; k++) {
					// Example: for entry 3, value 1, the digits sit at bytes 3*8+1*4 = 28 to 31,
					// and the digits 0, 1, 2, 5 give 125.
					int digit = bytes[i * SCORE_ENTRY_STRIDE + j * 4 + k];
					switch (k) {
					case 0:
						value += digit * 1000;
						break;
					case 1:
						value += digit * 100;
						break;
					case 2:
						value += digit * 10;
						break;
					case 3:
						value += digit;
						break;
					default:
						break;
					}
				}
				scores[i][j] = value;
			}
		}
	}

	/**
	 * Refreshes the first five entries of slotCopy and returns the lowest free index among them.
	 * When all five are used it returns 0, the same result as when slot 0 is free.
	 */
	public static byte findFreeSlot() {
		int firstFreeIndex = -1;
		for (int i = 0; i < SLOT_SIZE; i++) {
			slotCopy[i] = slotStates[i];
			if (firstFreeIndex < 0 && slotCopy[i] < 0) {
				firstFreeIndex = i;
			}
		}
		if (firstFreeIndex > -1)
			return (byte) firstFreeIndex;
		return 0;
	}

	/**
	 * Rebuilds slotCopy and points the menu selection at the first free slot, or at slot 4 when
	 * all five are used. It then sizes the career lists from how many of the first five slots are
	 * used.
	 */
	public static void updateTables() {
		int firstFreeIndex = -1;
		int usedCount = 0;
		slotCopy = new int[slotStates.length];
		for (int i = 0; i < SLOT_SIZE; i++) {
			slotCopy[i] = slotStates[i];
			if (slotCopy[i] >= 0) {
				usedCount++;
			}
			if (firstFreeIndex < 0 && slotCopy[i] < 0) {
				firstFreeIndex = i;
			}
		}
		if (firstFreeIndex > -1)
			MenuScreens.selectedIndex = (byte) firstFreeIndex;
		else {
			MenuScreens.selectedIndex = SLOT_SIZE-1;
		}
		// usedCount is always 0 to 5, so one case always assigns both arrays. For example, three
		// used slots give four levels and four vehicles.
		switch (usedCount) {
		case 1:
		case 0:
			careerVehicles = new int[] { 2, 3 };
			careerLevels = new int[] { 0, 1 };
			break;
		case 3:
		case 2:
			careerVehicles = new int[] { 2, 3, 0, 1 };
			careerLevels = new int[] { 0, 1, 2, 3 };
			break;
		case 5:
		case 4:
			careerVehicles = new int[] { 2, 3, 0, 1 };
			careerLevels = new int[] { 0, 1, 2, 3, 4 };
			break;
		}
		// Each level number maps to a fixed name code for MenuScreens; a number without a case
		// would leave the code at 0.
		MenuScreens.careerLevelNames = new byte[careerLevels.length];
		for (int j = 0; j < careerLevels.length; j++) {
			switch (careerLevels[j]) {
			case 0:
				MenuScreens.careerLevelNames[j] = 30;
				break;
			case 1:
				MenuScreens.careerLevelNames[j] = 32;
				break;
			case 2:
				MenuScreens.careerLevelNames[j] = 34;
				break;
			case 3:
				MenuScreens.careerLevelNames[j] = 37;
				break;
			case 4:
				MenuScreens.careerLevelNames[j] = 39;
				break;
			}
		}
		// The vehicle numbers 2, 3, 0, 1 give the codes 42, 44, 40, 41 in that order.
		MenuScreens.careerVehicleNames = new byte[careerVehicles.length];
		for (int index = 0; index < careerVehicles.length; index++) {
			switch (careerVehicles[index]) {
			case 0:
				MenuScreens.careerVehicleNames[index] = 40;
				break;
			case 1:
				MenuScreens.careerVehicleNames[index] = 41;
				break;
			case 2:
				MenuScreens.careerVehicleNames[index] = 42;
				break;
			case 3:
				MenuScreens.careerVehicleNames[index] = 44;
				break;
			case 4:
				MenuScreens.careerVehicleNames[index] = 43;
				break;
			case 5:
				MenuScreens.careerVehicleNames[index] = 45;
				break;
			case 6:
				MenuScreens.careerVehicleNames[index] = 51;
				break;
			}
		}
	}

	/**
	 * Builds the free-play names from the saved counts rather than from slot use, so free play
	 * keeps every level and vehicle the counts allow. Levels are taken from 0 upward, so a count
	 * of 4 gives the codes 30, 32, 34 and 37; any index past 4 stays 0.
	 */
	public static void updateRowTables() {
		MenuScreens.freePlayLevelNames = new byte[freePlayLevelCount];
		for (int i = 0; i < freePlayLevelCount; i++) {
			switch (i) {
			case 0:
				MenuScreens.freePlayLevelNames[i] = 30;
				break;
			case 1:
				MenuScreens.freePlayLevelNames[i] = 32;
				break;
			case 2:
				MenuScreens.freePlayLevelNames[i] = 34;
				break;
			case 3:
				MenuScreens.freePlayLevelNames[i] = 37;
				break;
			case 4:
				MenuScreens.freePlayLevelNames[i] = 39;
				break;
			}
		}
		MenuScreens.freePlayVehicleNames = new byte[freePlayVehicleCount];
		freePlayVehicles = new int[freePlayVehicleCount];
		// Any other freePlayVehicleCount leaves freePlayVehicles zero-filled, which maps every
		// vehicle to 40.
		switch (freePlayVehicleCount) {
		case 2:
			freePlayVehicles = new int[] { 2, 3 };
			break;
		case 4:
			freePlayVehicles = new int[] { 2, 3, 0, 1 };
		}
		for (int i = 0; i < freePlayVehicleCount; i++) {
			switch (freePlayVehicles[i]) {
			case 0:
				MenuScreens.freePlayVehicleNames[i] = 40;
				break;
			case 1:
				MenuScreens.freePlayVehicleNames[i] = 41;
				break;
			case 2:
				MenuScreens.freePlayVehicleNames[i] = 42;
				break;
			case 3:
				MenuScreens.freePlayVehicleNames[i] = 44;
				break;
			case 4:
				MenuScreens.freePlayVehicleNames[i] = 43;
				break;
			case 5:
				MenuScreens.freePlayVehicleNames[i] = 45;
				break;
			case 6:
				MenuScreens.freePlayVehicleNames[i] = 51;
				break;
			}
		}
	}

	/**
	 * Both flags are written inverted, so true becomes 0. loadRecords turns byte 175 back into
	 * MathUtil.complete by testing it for 0.
	 */
	public static void saveFlags(boolean allSolved, boolean wasComplete) {
		recordBuffer[12] = (byte) MathUtil.careerDifficulty;
		recordBuffer[13] = (byte) MathUtil.freePlayDifficulty;
		recordBuffer[14] = (byte) (allSolved ? 0 : 1);
		// This index works out to 15 + 80 + 80 = 175, the last byte of the record.
		recordBuffer[15 + careerScoreBytes.length + freePlayScoreBytes.length] = (byte) (wasComplete ? 0 : 1);
		try {
			store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	// Splits a value into its four decimal digits, most significant first.
	private static void encodeDigits(int value) {
		// Example: 1234 gives 1, 2, 3, 4. A value of 10000 or more leaves digitBuffer[0] above 9,
		// and parseScores still multiplies it by 1000, so the value comes back exact while value /
		// 1000 fits in a byte.
		digitBuffer[0] = (byte) (value / 1000);
		digitBuffer[1] = (byte) ((value - digitBuffer[0] * 1000) / 100);
		digitBuffer[2] = (byte) ((value - digitBuffer[0] * 1000 - digitBuffer[1] * 100) / 10);
		digitBuffer[3] = (byte) (value - digitBuffer[0] * 1000 - digitBuffer[1] * 100 - digitBuffer[2] * 10);
	}

	/**
	 * Saves a free-play result for one level. It updates the int table and the digit bytes
	 * together, then copies the bytes into the record.
	 */
	public static void updateScore(int level) {
		// Only a strictly higher score replaces the entry, so a tie keeps the earlier time.
		// level must be 0 to 9.
		if (MathUtil.score > freePlayScores[level][1]) {
			// Paused time is excluded from the elapsed seconds.
			int elapsedSeconds = (int) ((GameCanvas.nowMillis - GameCanvas.levelStartTime - GameCanvas.splashStartTime) / 1000L);
			freePlayScores[level][0] = elapsedSeconds;
			freePlayScores[level][1] = MathUtil.score;

			encodeDigits(elapsedSeconds);
			System.arraycopy(digitBuffer, 0, freePlayScoreBytes, level * SCORE_ENTRY_STRIDE, 4);

			encodeDigits(MathUtil.score);
			System.arraycopy(digitBuffer, 0, freePlayScoreBytes, level * SCORE_ENTRY_STRIDE + 4, 4);
		}
		// The free-play difficulty and scores are saved even when no new best was set.
		recordBuffer[13] = (byte) MathUtil.freePlayDifficulty;
		// 95 is 15 plus the 80 bytes of the career scores.
		System.arraycopy(freePlayScoreBytes, 0, recordBuffer, 95, freePlayScoreBytes.length);
		try {
			store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks a slot as used and recomputes the unlocks. It then raises the free-play counts to
	 * match and saves the whole record, including any new career best for that slot.
	 */
	public static void claimSlot(int slotIndex) {
		int previousRowCount = careerLevels.length;
		int previousColCount = careerVehicles.length;
		// Storing the slot's own index makes the state non-negative, which is what updateTables
		// counts as used.
		slotCopy[slotIndex] = slotIndex;
		slotStates[slotIndex] = (byte) slotIndex;
		updateTables();
		// Example: going from one used slot to two takes levels from 2 to 4 and vehicles from 2 to
		// 4, so both counts become 2.
		newLevelCount = careerLevels.length - previousRowCount;
		newVehicleCount = careerVehicles.length - previousColCount;
		// The counts only grow, so a saved layout never loses levels or vehicles.
		if (freePlayLevelCount < careerLevels.length)
			freePlayLevelCount = careerLevels.length;
		if (freePlayVehicleCount < careerVehicles.length)
			freePlayVehicleCount = careerVehicles.length;
		updateRowTables();
		System.arraycopy(slotStates, 0, recordBuffer, 0, 10);
		recordBuffer[10] = (byte) freePlayLevelCount;
		recordBuffer[11] = (byte) freePlayVehicleCount;
		recordBuffer[12] = (byte) MathUtil.careerDifficulty;
		recordBuffer[13] = (byte) MathUtil.freePlayDifficulty;
		// slotIndex also indexes the career scores, so it must be 0 to 9.
		if (MathUtil.score > careerScores[slotIndex][1]) {
			int elapsedSeconds = (int) ((GameCanvas.nowMillis - GameCanvas.levelStartTime - GameCanvas.splashStartTime) / 1000L);
			careerScores[slotIndex][0] = elapsedSeconds;
			careerScores[slotIndex][1] = MathUtil.score;

			encodeDigits(elapsedSeconds);
			System.arraycopy(digitBuffer, 0, careerScoreBytes, slotIndex * SCORE_ENTRY_STRIDE, 4);

			encodeDigits(MathUtil.score);
			System.arraycopy(digitBuffer, 0, careerScoreBytes, slotIndex * SCORE_ENTRY_STRIDE + 4, 4);
		}
		// The career bytes are copied even when no new best was set, and they are saved together
		// with the slot and count bytes patched above.
		System.arraycopy(careerScoreBytes, 0, recordBuffer, 15, careerScoreBytes.length);
		try {
			store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
