/*
 * Maps the script's reporting calls onto the MessageSink: debug goes to trace, warning to warn,
 * scriptError to error, and check mode reads the sink's enabled state.
 */
package quabedex.base;

import java.util.LinkedHashMap;

import quabedex.base.tokenizer.Token;

/**
 * The MessageSink a Navigator reports to; check mode is the sink's enabled state.
 */
public interface ScriptLog extends MessageSink {
	default boolean isCheckMode() {
		return isEnabled();
	}

	default void debug(String text) {
		trace(text);
	}

	default void warning(String text) {
		warn(text);
	}

	default void scriptError(String text) {
		error(text);
	}

	/**
	 * Builds each Screen with its arguments passed on unchanged; an implementing class may
	 * override this default to return a Screen of its own.
	 */
	default Screen createScreen(String name, QuestionDefinition spec, Token[] tokens,
			LinkedHashMap<String, SurveyQuestion> questions, Navigator navigator, RessourceAccess access,
			ViewHost host) {
		return new Screen(name, spec, tokens, questions, navigator, access, host);
	}
}
