package quabedex.base.enums;

/** Severity of a log line. */
public enum LOGLEVEL {
	ERROR, WARNING, INFO
}
