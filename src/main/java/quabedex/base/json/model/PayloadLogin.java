package quabedex.base.json.model;

import lombok.Getter;

/** Login data posted as a JSON request body. */
@Getter
public class PayloadLogin {
	private String company, name, password;
}
