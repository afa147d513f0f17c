/*
 * Immutable var-inc export options; Lombok generates a getter for each field and an all-fields
 * constructor.
 */
package quabedex.base;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Settings of a var-inc export.
 */
@Getter
@AllArgsConstructor
public class VarIncSettings {
	private final Ressources.VARINC_TYPE type;
	private final boolean writeComments;
	private final boolean deleteHTML;
}
