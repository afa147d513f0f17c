package quabedex.base.json.model;

/** A survey's reporting settings (reporting.json). */
public class ReportingConfig {
}
