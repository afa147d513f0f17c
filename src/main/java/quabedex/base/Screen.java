package quabedex.base;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;

import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.tokenizer.Token;

/**
 * A page of the interview showing one or more questions: "screen name = ( questions )" with its
 * definition.
 */
public class Screen {
	private final String name;
	private final QuestionDefinition spec;
	private final Token[] tokens;
	private final LinkedHashMap<String, SurveyQuestion> questions;
	private final Navigator navigator;
	private final RessourceAccess access;
	private final ViewHost host;
	private int position;
	private int sortId;
	private boolean visited;
	private String nextScreen;
	/** the questions the screen shows, in order */
	private final LinkedHashMap<String, SurveyQuestion> shown = new LinkedHashMap<>();

	public Screen(String name, QuestionDefinition spec, Token[] tokens, LinkedHashMap<String, SurveyQuestion> questions,
			Navigator navigator, RessourceAccess access, ViewHost host) {
		this.name = name;
		this.spec = spec;
		this.tokens = tokens;
		this.questions = questions;
		this.navigator = navigator;
		this.access = access;
		this.host = host;
		// the words after the = name the questions, which are defined before the screen
		for (Token token : Token.flatten(Token.from(tokens, 2))) {
			SurveyQuestion question = questions.get(token.getText());
			if (question != null) {
				shown.put(question.getName(), question);
			} else if (token.getType() != 7 && !navigator.getElementList().containsQuestion(token.getText())) {
				navigator.getLogger().scriptError("Screen " + name + ": unknown question " + token.getText());
			}
		}
	}

	public LinkedHashMap<String, SurveyQuestion> getQuestions() {
		return shown;
	}

	/** links the conditions and action blocks of the screen and of its questions */
	public void link(Navigator navigator) {
		link(spec, navigator);
		for (SurveyQuestion question : shown.values()) {
			link(question.definition, navigator);
		}
	}

	private static void link(QuestionDefinition spec, Navigator navigator) {
		for (BoolExpr condition : new BoolExpr[] { spec.getFilter(), spec.getRestrict() }) {
			if (condition != null) {
				condition.link(navigator);
			}
		}
		for (AssertionBlock assertion : spec.getAssertions()) {
			assertion.link(navigator);
		}
		for (ActionDef block : new ActionDef[] { spec.getInitBlock(), spec.getContinueBlock(), spec.getBackBlock(),
				spec.getPreAssertionBlock() }) {
			if (block != null) {
				block.link(navigator);
			}
		}
	}

	public String getName() {
		return name;
	}

	/** the position stored with the case and restored by setPosition */
	public int getOrder() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public void setNextScreen(String nextScreen) {
		this.nextScreen = nextScreen;
	}

	public List<TextElement> getTextElements() {
		throw new UnsupportedOperationException("gap: [F]");
	}

	/** the texts collected by the last render(false, ...) */
	public List<String> getTexts() {
		throw new UnsupportedOperationException("gap: [E3]");
	}

	public void render(boolean output, SCREENRENDERREASON reason) {
		throw new UnsupportedOperationException("gap: [E3]");
	}

	public void render(PrintWriter writer, String message, SCREENRENDERREASON reason, RequestContext request) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void onEnter() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void reset() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void clear() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void applyChanges(ChangeSet changes, PrintWriter writer) {
		throw new UnsupportedOperationException("gap: [C2]");
	}
}
