package quabedex.base.enums;

/** Interview mode a case is bound to. */
public enum MIXEDMODE {
	CAWI, undef
}
