package quabedex.base;

/** The server as the survey parts see it. */
public interface ServerContext {
}
