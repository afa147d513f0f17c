package quabedex.html.server;

import java.io.File;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.LOCATION;
import quabedex.base.enums.SURVEYSTARTRESULT;

public final class SurveyServer {

	private long startTime;
	private String companyName;
	private String licenseKey;
	private long lastAccessTime;
	private File adbAppFile;
	private CaseRegistry caseRegistry;
	private RessourceAccess resourceAccess;
	private long expiryTime = 0l;

	// Lazily built tables mapping enum ordinals to switch case indices
	private static int[] surveyStartResultMap;
	private static int[] locationMap;
	private static int[] gtcResultMap;
	private static int[] pageMap;
	private static int[] msgTypeMap;
	private static int[] suReturnCodeMap;
	private static int[] fileTransferTypeMap;

	/**
	 * Returns the cached table, building it on the first call. The index is a SURVEYSTARTRESULT
	 * ordinal and the value is a case index from 1 to 13. A constant that is not listed keeps 0,
	 * which matches no case.
	 */
	private static int[] surveyStartResultOrdinalMap() {
		if (surveyStartResultMap != null)
			return surveyStartResultMap;
		// The size comes from values() at run time, so constants added to the enum later still fit
		// in the array and map to 0 rather than overflowing it.
		int ordinals[] = new int[SURVEYSTARTRESULT.values().length];
		// Each entry has its own try so that a constant absent from the loaded enum class
		// (NoSuchFieldError) skips only that entry. The rest of the table is still filled.
		try {
			ordinals[SURVEYSTARTRESULT.badinterviewer.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			// Case indices follow this table's own numbering, not ordinal order: badmixedmode gets
			// 3 while badpassword gets 2.
			ordinals[SURVEYSTARTRESULT.badmixedmode.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.badpassword.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.brokenlink.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.catiheadermissing.ordinal()] = 5;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.demoversion.ordinal()] = 6;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.enterpassword.ordinal()] = 7;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.idclosed.ordinal()] = 8;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.idinvalid.ordinal()] = 9;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.idinvalidstate.ordinal()] = 10;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.inuse.ordinal()] = 11;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.success.ordinal()] = 12;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.surveyclosed.ordinal()] = 13;
		} catch (final NoSuchFieldError e) {
		}
		// The table is stored only after every entry is set, and later calls return this same
		// array.
		surveyStartResultMap = ordinals;
		return surveyStartResultMap;
	}

	private static int[] locationOrdinalMap() {
		if (locationMap != null)
			return locationMap;
		// For example, if gtc has ordinal 1, then locationMap[1] becomes 2, so a lookup of
		// LOCATION.gtc yields case 2.
		int ordinals[] = new int[LOCATION.values().length];
		try {
			ordinals[LOCATION.doc.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[LOCATION.gtc.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[LOCATION.surveyroot.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[LOCATION.text.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		locationMap = ordinals;
		return locationMap;
	}

	private static int[] gtcResultOrdinalMap() {
		if (gtcResultMap != null)
			return gtcResultMap;
		int ordinals[] = new int[GTC_RESULT.values().length];
		try {
			ordinals[GTC_RESULT.exceloutashtml.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[GTC_RESULT.html.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[GTC_RESULT.officeexport.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[GTC_RESULT.printfilepdf.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		gtcResultMap = ordinals;
		return gtcResultMap;
	}

	private static int[] pageOrdinalMap() {
		if (pageMap != null)
			return pageMap;
		int ordinals[] = new int[PAGE.values().length];
		try {
			ordinals[PAGE.ADMINTEMPL.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[PAGE.CONTENTFRAME.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		pageMap = ordinals;
		return pageMap;
	}

	private static int[] msgTypeOrdinalMap() {
		if (msgTypeMap != null)
			return msgTypeMap;
		int ordinals[] = new int[MSG_TYPE.values().length];
		try {
			ordinals[MSG_TYPE.ERROR.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[MSG_TYPE.INFO.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[MSG_TYPE.WARNING.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		msgTypeMap = ordinals;
		return msgTypeMap;
	}

	private static int[] suReturnCodeOrdinalMap() {
		if (suReturnCodeMap != null)
			return suReturnCodeMap;
		int ordinals[] = new int[SU_RETURN_CODE.values().length];
		try {
			// ACK takes 7 and NACK takes 8 even though they come first. The values are case
			// labels, not ordinals, and must stay unique within one table so two constants never
			// share a case.
			ordinals[SU_RETURN_CODE.ACK.ordinal()] = 7;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.NACK.ordinal()] = 8;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.NEXT_CASE.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.NO_ACCESS.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.SURVEY_ACTIVE.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.SURVEY_EXISTS.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.TRANSFER_ERROR.ordinal()] = 5;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.TRANSFER_FINISHED.ordinal()] = 6;
		} catch (final NoSuchFieldError e) {
		}
		suReturnCodeMap = ordinals;
		return suReturnCodeMap;
	}

	private static int[] fileTransferTypeOrdinalMap() {
		if (fileTransferTypeMap != null)
			return fileTransferTypeMap;
		int ordinals[] = new int[FileTransferType.values().length];
		try {
			ordinals[FileTransferType.CAPI_DATAFILE.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[FileTransferType.COLMAP.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[FileTransferType.DATAFILE.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[FileTransferType.MEDIAFILE.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[FileTransferType.SURVEYZIP.ordinal()] = 5;
		} catch (final NoSuchFieldError e) {
		}
		try {
			// UNKNOWN has its own case 6, which is distinct from the 0 left for unlisted
			// constants.
			ordinals[FileTransferType.UNKNOWN.ordinal()] = 6;
		} catch (final NoSuchFieldError e) {
		}
		fileTransferTypeMap = ordinals;
		return fileTransferTypeMap;
	}
}
