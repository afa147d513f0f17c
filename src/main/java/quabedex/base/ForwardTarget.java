package quabedex.base;

/**
 * The target a finished interview is forwarded to.
 */
public class ForwardTarget {
}
