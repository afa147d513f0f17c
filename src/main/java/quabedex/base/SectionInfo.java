package quabedex.base;

/**
 * What a question definition belongs to; the Navigator passes its ViewHost.
 */
public interface SectionInfo {
}
