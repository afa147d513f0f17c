package quabedex.base.json.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.Navigator;
import quabedex.base.SortDefinition;
import quabedex.base.enums.SURVEYSTARTRESULT;

/**
 * The password form of a survey start: its texts, whether a wrong password was given, and the start parameters less
 * the password and the defines.
 */
public class PasswordForm {
	public final String message, button;
	public final boolean badPassword;
	public final Map<String, List<String>> params;

	public PasswordForm(Navigator navigator, SURVEYSTARTRESULT result, SortDefinition start) {
		badPassword = result == SURVEYSTARTRESULT.badpassword;
		message = (badPassword ? navigator.getBadPasswordMsg() : navigator.getEnterPasswordMsg()).toString();
		button = navigator.getEnterPasswordButton().toString();
		params = new LinkedHashMap<>(start.getValues());
		params.keySet().removeAll(List.of("password", "define"));
	}
}
