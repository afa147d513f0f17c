package quabedex.base;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.export.ElementList;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.QViewHost;

/**
 * A block of the script: the navigation blocks (block name = ( ... ), whose entries name screens
 * and other blocks), a single screen wrapped as a block, or the label list of a question.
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
	/** the screens and blocks of a navigation block in order, once resolved */
	private final List<ScriptBlock> children = new LinkedList<>();
	private final List<ScriptBlock> appended = new LinkedList<>();

	public ScriptBlock(String name, Screen screen, SurveyBase surveyBase) {
		this.name = name;
		this.surveyBase = surveyBase;
		navigator = screen.navigator;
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
		// label texts are named after the block (question_code, question_gl1_code for grid labels)
		items.addAll(BlockParser.labels(tokens, name, navigator, navigator == null ? null : navigator.getLogger()));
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

	/** adds the block as the last entry */
	public void appendBlock(ScriptBlock block) {
		appended.add(block);
	}

	/**
	 * looks up the entries and collects the screens in order; an unknown entry that the whitelist did not
	 * remove, and a block that contains itself, are script errors
	 */
	public void resolve(ScriptBlock parent, boolean top) {
		this.parent = parent;
		children.clear();
		screens.clear();
		List<ScriptBlock> entries = new LinkedList<>();
		for (Token token : tokens) {
			ScriptBlock block = token.getType() == 2 ? blocks.get(token.getText()) : null;
			if (block != null) {
				entries.add(block);
			} else if (token.getType() != 2 || !removed.containsBlock(token.getText())
					&& !removed.containsScreen(token.getText())) {
				log.scriptError("Block " + name + ": unknown screen or block " + token.getText());
			}
		}
		entries.addAll(appended);
		for (ScriptBlock block : entries) {
			for (ScriptBlock outer = this; outer != null; outer = outer.parent) {
				if (outer == block) {
					log.scriptError("Block " + block.getName() + " contains itself");
					block = null;
					break;
				}
			}
			if (block != null) {
				if (block.blocks != null) {
					block.resolve(this, false);
				}
				children.add(block);
				screens.putAll(block.getScreens());
			}
		}
	}

	/** links the screens and the definitions of their questions */
	public void link(Navigator navigator) {
		for (ScriptBlock child : children) {
			child.link(navigator);
		}
		if (blocks == null) {
			for (Screen screen : screens.values()) {
				screen.link(navigator);
			}
		}
	}

	/** a named navigation block, which the main block should use */
	public boolean needsReference() {
		return blocks != null;
	}

	/** counts each use of a question on a screen of the block */
	public void countQuestions(Map<String, QuestionUsage> counts) {
		for (ScriptBlock child : children) {
			child.countQuestions(counts);
		}
		if (blocks == null) {
			for (Screen screen : screens.values()) {
				for (String question : screen.getQuestions().keySet()) {
					if (counts.containsKey(question)) {
						counts.get(question).add();
					}
				}
			}
		}
	}

	/** this block or a screen or block it contains, by name; null if there is none */
	@Override
	public ScriptBlock findBlock(String name) {
		if (name.equals(this.name)) {
			return this;
		}
		for (ScriptBlock child : children) {
			ScriptBlock block = child.findBlock(name);
			if (block != null) {
				return block;
			}
		}
		return null;
	}

	/**
	 * the order of the screens of the block of that name (this one or one it contains): their positions (from 1)
	 * sorted by the order each screen holds; null when there is no such block
	 */
	public SortOrder getSortOrder(String name) {
		ScriptBlock block = findBlock(name);
		if (block == null) {
			return null;
		}
		List<Screen> screens = new ArrayList<>(block.getScreens().values());
		return new SortOrder(name) {
			@Override
			protected List<Integer> getPositions() {
				List<Integer> positions = new ArrayList<>();
				for (int i = 1; i <= screens.size(); i++) {
					positions.add(i);
				}
				positions.sort((a, b) -> Integer.compare(screens.get(a - 1).getOrder(), screens.get(b - 1).getOrder()));
				return positions;
			}
		};
	}

	/**
	 * shows the interview page of the block's current screen; when the current screen is none of the block's, the
	 * block's first screen that is shown becomes the current one
	 */
	@Override
	public void render(PrintWriter writer, String message, boolean forward, MessageSink log, DatabaseAccess access,
			RequestContext request) {
		if (!screens.containsKey(navigator.getCurrentScreen())) {
			for (Screen screen : screens.values()) {
				if (screen.isShown()) {
					screen.enter(SCREENRENDERREASON.proceed);
					break;
				}
			}
		}
		((QViewHost) navigator.getHost()).writePage(true, message, true, true, true, StyleConfig.isJsonMode(), writer);
	}

	@Override
	public void reset() {
		for (Screen screen : screens.values()) {
			screen.reset();
		}
	}

	/** starts the block from its beginning: none of its screens stays the current one */
	public void start() {
		if (screens.containsKey(navigator.getCurrentScreen())) {
			navigator.getVariable("_currentScreen").setStringValue("");
		}
	}

	/** the state of a block is its current screen: that screen, if it is one of the block's, becomes the current one */
	public void setState(String state) {
		if (screens.containsKey(state)) {
			navigator.setCurrentScreen(state);
		}
	}

	/** the position is the path of block names to the current screen, the screen last */
	public void restorePosition(Token[] position) {
		if (position.length > 0) {
			setState(position[position.length - 1].getText());
		}
	}

	public void restoreState(String state) {
		setState(state);
	}

	/** the value of a block is the number (from 1) of its current screen */
	public void restoreValue(double value) {
		List<String> names = new ArrayList<>(screens.keySet());
		if (value >= 1 && value <= names.size()) {
			setState(names.get((int) value - 1));
		}
	}

	/** the label text matching the value, or null */
	public LabelText evaluate(Value value) {
		for (ScriptItem item : items) {
			if (item instanceof Label && value.isPresent()
					&& new NumValue(((Label) item).getCode()).toString().equals(value.toString())) {
				return new LabelText(((Label) item).getText().toString());
			}
		}
		return null;
	}

	/** the labels as the script writes them: (1 "yes", 2 "no") */
	public void writeTo(HtmlBuffer out, String indent) {
		List<String> labels = new LinkedList<>();
		for (ScriptItem item : items) {
			if (item instanceof Label) {
				labels.add(((Label) item).getCode() + " \"" + BlockParser.escape(((Label) item).getText().toString()) + "\"");
			}
		}
		out.append(indent + "(" + String.join(", ", labels) + ")");
	}
}
