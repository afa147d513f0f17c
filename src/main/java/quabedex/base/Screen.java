package quabedex.base;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.misc.EmptyChecks;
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
	final Navigator navigator;
	private final RessourceAccess access;
	private final ViewHost host;
	private int position;
	private int sortId;
	private boolean visited;
	private String nextScreen;
	/** when the screen was entered last, 0 once it is left */
	private long entered;
	/** the title, text and screentext of the screen, by kind */
	private final Map<String, TextElement> texts = new LinkedHashMap<>();
	/** the questions the screen shows, in order */
	private final LinkedHashMap<String, SurveyQuestion> shown = new LinkedHashMap<>();
	/** the texts the last render(false, ...) collected */
	private final List<String> printed = new LinkedList<>();
	/** the questions the last check found failing, marked when the screen is shown again */
	private final Set<SurveyQuestion> failed = new HashSet<>();

	public Screen(String name, QuestionDefinition spec, Token[] tokens, LinkedHashMap<String, SurveyQuestion> questions,
			Navigator navigator, RessourceAccess access, ViewHost host) {
		this.name = name;
		this.spec = spec;
		this.tokens = tokens;
		this.questions = questions;
		this.navigator = navigator;
		this.access = access;
		this.host = host;
		// its title and texts are texts of the survey (<screen>_title ...) that language files replace
		String[][] given = { { "title", spec.getTitle() }, { "text", spec.getText() }, { "screentext", spec.getScreenText() } };
		for (String[] text : given) {
			if (text[1] != null) {
				texts.put(text[0], navigator.createTextVar(name + "_" + text[0], text[1]));
			}
		}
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

	/** its title, text and screentext (<screen>_title ...) */
	public List<TextElement> getTextElements() {
		return new LinkedList<>(texts.values());
	}

	/** the texts collected by the last render(false, ...) */
	public List<String> getTexts() {
		return printed;
	}

	/**
	 * collects the printed texts of the screen when it is shown (getTexts, for the case's PDF), in the case's language:
	 * its title and texts, then each question asked and, a tab first, its answer (the label texts of a choice)
	 */
	public void render(boolean output, SCREENRENDERREASON reason) {
		printed.clear();
		if (!isShown()) {
			return;
		}
		for (TextElement text : texts.values()) {
			printed.add(plain(text.text));
		}
		for (SurveyQuestion question : asked()) {
			printed.add(plain(question.textElement == null ? null : question.textElement.text));
			if (question.hasValue()) {
				printed.add("\t" + plain(answerText(question)));
			}
		}
	}

	/** an answer as printed: the texts of the labels chosen, for a grid by item ("item: labels; ...") */
	private static String answerText(SurveyQuestion question) {
		String[] answer = question.getValueString().split(" ");
		if (question instanceof SingleGridQuestion) {
			List<Label> items = ((SingleGridQuestion) question).labels(false);
			List<String> rows = new LinkedList<>();
			for (int i = 0; i < answer.length && i < items.size(); i++) {
				if (!answer[i].equals("m")) {
					rows.add(items.get(i).getText() + ": " + labelTexts(((SingleGridQuestion) question).columns(), answer[i].split(",")));
				}
			}
			return String.join("; ", rows);
		}
		return question instanceof LabelQuestion ? labelTexts(((LabelQuestion) question).labels(false), answer) : String.join(" ", answer);
	}

	/** the texts of the labels with the codes, or the codes when none is a label */
	private static String labelTexts(List<Label> labels, String[] codes) {
		List<String> chosen = new LinkedList<>();
		for (Label label : labels) {
			if (Arrays.asList(codes).contains(label.getCode())) {
				chosen.add(String.valueOf(label.getText()));
			}
		}
		return chosen.isEmpty() ? String.join(" ", codes) : String.join(", ", chosen);
	}

	/** a text of the screen, its variables filled in, without markup */
	private String plain(String text) {
		return text == null ? "" : TranslatableText.fill(text, navigator).replaceAll("<[^>]*>", "").trim();
	}

	/** the css and javascript snippets of a screen or question, as the definition wraps them; "" for none */
	static String snippets(QuestionDefinition definition) {
		return Objects.toString(definition.getCss(), "") + Objects.toString(definition.getJavascript(), "");
	}

	/** writes the screen: its title and text, css and javascript, the message, and the questions asked */
	public void render(PrintWriter writer, String message, SCREENRENDERREASON reason, RequestContext request) {
		writer.println("<div class=\"screen\" id=\"s_" + name + "\">" + snippets(spec));
		for (Map.Entry<String, TextElement> text : texts.entrySet()) {
			String filled = TranslatableText.fill(text.getValue().text, navigator);
			writer.println(text.getKey().equals("title") ? "<h2>" + filled + "</h2>"
					: "<div class=\"screentext\">" + filled + "</div>");
		}
		if (message != null) {
			writer.println(Ressources.element(DOM_ELEMENT.DIV, message, CSS_CLASS.ERROR_MSG));
		}
		for (SurveyQuestion question : asked()) {
			writer.println(question.render(failed.contains(question)));
		}
		writer.println("</div>");
	}

	/** the questions of the screen whose filter holds */
	private List<SurveyQuestion> asked() {
		List<SurveyQuestion> asked = new LinkedList<>();
		for (SurveyQuestion question : shown.values()) {
			if (question.isShown()) {
				asked.add(question);
			}
		}
		return asked;
	}

	/** whether the screen is shown: its filter holds and it asks a question, or has none */
	public boolean isShown() {
		return (spec.getFilter() == null || navigator.isIgnoreFilter() || spec.getFilter().evaluate())
				&& (shown.isEmpty() || !asked().isEmpty());
	}

	/**
	 * makes the screen the current one of the interview; entering it (not after an error) runs its init blocks and
	 * starts its viewing time. The progress bar moves on to the screen's number among the main block's screens
	 * (with autochangepbar also back).
	 */
	public void enter(SCREENRENDERREASON reason) {
		navigator.setCurrentScreen(name);
		navigator.updateScreenHistory(this, reason);
		int number = new LinkedList<>(navigator.mainBlock.getScreens().keySet()).indexOf(name) + 1;
		ProgressBar bar = navigator.getProgressBar();
		if (number > 0 && (navigator.isAutoChangePbar() || number > bar.getPosition())) {
			bar.setPosition(number);
		}
		if (reason != SCREENRENDERREASON.error) {
			failed.clear();
			entered = System.currentTimeMillis();
			onEnter();
		}
	}

	/** marks the screen and the questions asked as visited and runs the init blocks */
	public void onEnter() {
		visited = true;
		for (SurveyQuestion question : asked()) {
			question.setVisited(true);
		}
		navigator.runGlobalInitBlock();
		runBlocks(QuestionDefinition::getInitBlock);
	}

	/** takes the posted answers of the questions asked; the others are cleared if the script clears on filter */
	public void read(RequestContext request) {
		for (SurveyQuestion question : shown.values()) {
			if (question.isShown()) {
				question.read(request);
			} else if (navigator.isClearOnFilter()) {
				question.reset();
			}
		}
	}

	/**
	 * after the pre-assertion blocks, the first error of the questions asked (missing or invalid answers), then of
	 * their assertions and the screen's; null when the screen may be left. The first failing question is marked, with
	 * showallerrors every one.
	 */
	public String check() {
		navigator.runGlobalPreAssertionBlock();
		runBlocks(QuestionDefinition::getPreAssertionBlock);
		List<AssertionBlock> assertions = new LinkedList<>();
		String first = null;
		failed.clear();
		for (SurveyQuestion question : asked()) {
			String error = question.check();
			if (error != null) {
				failed.add(question);
				first = first == null ? error : first;
				if (!spec.isShowAllErrors()) {
					break;
				}
			}
			assertions.addAll(question.definition.getAssertions());
		}
		if (first != null) {
			return first;
		}
		assertions.addAll(spec.getAssertions());
		for (AssertionBlock assertion : navigator.isIgnoreAssert() ? List.<AssertionBlock>of() : assertions) {
			String error = assertion.check();
			if (error != null) {
				return error;
			}
		}
		return null;
	}

	/**
	 * runs the continue blocks when the screen is left forward, the back blocks when left backward; the time since it
	 * was entered goes to its viewing time (writeviewingtime: of the first or the last visit, or of all added up)
	 */
	public void leave(boolean forward) {
		Question time = navigator.getVariable(Ressources.durationVarName(name));
		if (time != null && entered > 0) {
			double seconds = (System.currentTimeMillis() - entered) / 1000.0;
			OCCURENCE occurrence = navigator.getOccurrence();
			double before = time.hasValue() ? time.getValue().value : 0;
			if (occurrence != OCCURENCE.first || before == 0) {
				time.setValue(new NumValue(seconds + (occurrence == OCCURENCE.all ? before : 0)));
			}
			entered = 0;
		}
		if (forward) {
			navigator.runGlobalContinueBlock();
		} else {
			navigator.runGlobalBackBlock();
		}
		runBlocks(forward ? QuestionDefinition::getContinueBlock : QuestionDefinition::getBackBlock);
	}

	/** runs the blocks of one hook of the screen and of the questions asked */
	private void runBlocks(Function<QuestionDefinition, ActionDef> hook) {
		List<QuestionDefinition> definitions = new LinkedList<>(List.of(spec));
		for (SurveyQuestion question : asked()) {
			definitions.add(question.definition);
		}
		for (QuestionDefinition definition : definitions) {
			if (hook.apply(definition) != null) {
				hook.apply(definition).execute();
			}
		}
	}

	public boolean isVisited() {
		return visited;
	}

	public void reset() {
		visited = false;
		position = 0;
		nextScreen = null;
	}

	/** clears the answers of its questions */
	public void clear() {
		for (SurveyQuestion question : shown.values()) {
			question.reset();
		}
	}

	/** the changes for the page in the browser (the cancel menu's), as JSON */
	public void applyChanges(ChangeSet changes, PrintWriter writer) {
		writer.print(EmptyChecks.toJson(changes));
	}
}
