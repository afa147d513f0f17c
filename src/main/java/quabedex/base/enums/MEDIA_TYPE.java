package quabedex.base.enums;

/** Kind of media uploaded in an interview. */
public enum MEDIA_TYPE {
	misc
}
