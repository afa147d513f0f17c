package quabedex.base;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import quabedex.base.json.export.ElementList;
import quabedex.base.tokenizer.Token;

/**
 * A block of the script: the navigation blocks (block name = ( ... )), a single screen wrapped as
 * a block, or the label list of a question.
 */
public class ScriptBlock implements ScreenBlock {
	private final String name;
	private Token[] tokens;
	private Navigator navigator;
	private Map<String, ScriptBlock> blocks;
	private ScriptReader reader;
	private SurveyBase surveyBase;
	private ScriptLog log;
	private ElementList removed;
	private ScriptBlock parent;
	private String questionName;
	private boolean followUp;
	private final LinkedHashMap<String, Screen> screens = new LinkedHashMap<>();
	private final List<ScriptItem> items = new LinkedList<>();

	public ScriptBlock(String name, Screen screen, SurveyBase surveyBase) {
		this.name = name;
		this.surveyBase = surveyBase;
		screens.put(name, screen);
	}

	public ScriptBlock(String name, Token[] tokens, Navigator navigator, Map<String, ScriptBlock> blocks,
			ScriptReader reader, SurveyBase surveyBase, ScriptLog log, ElementList removed) {
		this.name = name;
		this.tokens = tokens;
		this.navigator = navigator;
		this.blocks = blocks;
		this.reader = reader;
		this.surveyBase = surveyBase;
		this.log = log;
		this.removed = removed;
	}

	public ScriptBlock(String name, Token[] tokens, String questionName, Navigator navigator, ScriptBlock parent,
			boolean followUp) {
		this.name = name;
		this.tokens = tokens;
		this.questionName = questionName;
		this.navigator = navigator;
		this.parent = parent;
		this.followUp = followUp;
	}

	public String getName() {
		return name;
	}

	public boolean isFollowUp() {
		return followUp;
	}

	public void setQuestionName(String questionName) {
		this.questionName = questionName;
	}

	/** the screens of the resolved block in interview order */
	public Map<String, Screen> getScreens() {
		return screens;
	}

	public int getScreenCount() {
		return screens.size();
	}

	public Screen findScreen(String name) {
		return screens.get(name);
	}

	public List<ScriptItem> getList() {
		return items;
	}

	public List<ScriptItem> getItems() {
		return getList();
	}

	public void appendBlock(ScriptBlock block) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public void resolve(ScriptBlock parent, boolean top) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public void link(Navigator navigator) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public boolean needsReference() {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public void countQuestions(Map<String, QuestionUsage> counts) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	@Override
	public ScriptBlock findBlock(String name) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public SortOrder getSortOrder(String name) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	@Override
	public void render(PrintWriter writer, String message, boolean forward, MessageSink log, DatabaseAccess access,
			RequestContext request) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void start() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void setState(String state) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void restorePosition(Token[] position) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void restoreState(String state) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void restoreValue(double value) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	/** the label text matching the value, or null */
	public LabelText evaluate(Value value) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void writeTo(HtmlBuffer out, String indent) {
		throw new UnsupportedOperationException("gap: [E1]");
	}
}
