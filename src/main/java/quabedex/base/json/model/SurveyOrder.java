package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

/** Each user's (uid) order of the surveys in the admin menu: survey name to position. */
public class SurveyOrder extends HashMap<String, Map<String, Integer>> {
}
