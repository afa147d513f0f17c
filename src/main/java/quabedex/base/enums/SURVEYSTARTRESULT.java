package quabedex.base.enums;

/** Outcome of a survey start request. */
public enum SURVEYSTARTRESULT {
	badinterviewer, badpassword, badmixedmode, brokenlink, catiheadermissing, demoversion, enterpassword, idclosed, idinvalid, idinvalidstate, inuse, success, surveyclosed
}
