package quabedex.base.enums;

/**
 * Kind of a question or screen definition.
 */
public enum QTYPE {
	screen, singleq, multiq, numq, openq, passwordq, textq, uploadq, singlegridq, multigridq
}
