/*
 * Render reasons; is() tests this reason against several at once by identity.
 */
package quabedex.base.enums;

/**
 * Why a screen is rendered.
 */
public enum SCREENRENDERREASON {
	backwards, error, proceed, other, cobrowse;

	/**
	 * No arguments give false.
	 */
	public boolean is(SCREENRENDERREASON... reasons) {
		for (SCREENRENDERREASON reason : reasons) {
			if (this == reason) {
				return true;
			}
		}
		return false;
	}
}
