package quabedex.base.datatransfer.requests;

/**
 * The kinds of file a client posts with action=fileupload; the value travels in the form part
 * named by getParameterName().
 */
public enum FileTransferType {
	CAPI_DATAFILE, COLMAP, DATAFILE, MEDIAFILE, SURVEYZIP, UNKNOWN;

	public static String getParameterName() {
		return "transfertype";
	}

	public String getValue() {
		return name().toLowerCase();
	}

	public static FileTransferType fromName(String value) {
		for (FileTransferType type : values()) {
			if (type.getValue().equalsIgnoreCase(value))
				return type;
		}
		return UNKNOWN;
	}
}
