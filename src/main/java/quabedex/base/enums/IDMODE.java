package quabedex.base.enums;

/** How a start link uses its respondent id: s may also resume a case (with the id checks), t and m start fresh cases only. */
public enum IDMODE {
	t, s, m
}
