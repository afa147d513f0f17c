package quabedex.base;

import java.util.Objects;

/**
 * Something registered under a name.
 */
public interface NamedItem {
	String getName();

	/** true if the name equals the given one; null matches an unnamed item only */
	default boolean matches(String name) {
		return Objects.equals(getName(), name);
	}
}
