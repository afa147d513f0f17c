/*
 * Parses one questionnaire script into a single in-memory model and then runs cases against it.
 * The constructor reads the script line by line from a ScriptReader. It turns each command,
 * through the static keyword table, into variables, questions, screens, script blocks, action
 * blocks, formats, quotas, database connections and mailboxes, kept in name-keyed maps.
 * finishBlocks must run once after construction: it attaches the follow-up block to main, resolves
 * and links everything, runs the script checks and initialises connections and mailboxes. start or
 * restore then prepare a case, and the runtime methods read and update system variables such as
 * _finished, _screenhistory and _screenstack, which persist navigation state with the case data.
 */
package quabedex.base;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.webcati.enums.CATIHEADER;
import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.enums.BROWSER;
import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.OS;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.enums.VARSTATE;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.reporting.JDataObject;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.tokenizer.BoolFactory;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenGroup;
import quabedex.base.tokenizer.TokenizerException;
import quabedex.html.qview.QViewHost;
import quabedex.html.server.SurveyServer;

/**
 * Verwaltet und beinhaltet saemtliche Variablen, Bloecke, Fragen und
 * ausfuehrbare Action-/AssertionBloecke
 */
public final class Navigator {
	private Integer number;
	private List<String> quotaNames;
	/**
	 * Open setfilter definitions: setfilter pushes onto the head and endfilter pops the head, so
	 * peek always shows the innermost open filter.
	 */
	private LinkedList<FilterDef> filterStack;
	/**
	 * Open chapters, innermost last: chapter appends and endchapter removes the last entry.
	 * addQuestion hands this live list to each new question definition as its tags, so a question
	 * is tagged with every chapter open at the point where it is defined.
	 */
	private LinkedList<TagEntry> chapterStack;
	/**
	 * Root of the chapter tree. Each chapter command adds the current chapterStack to it, and
	 * writeVarInc later applies the collected metadata entries to it and appends its lines to the
	 * output.
	 */
	private ChapterNode chapterRoot;
	private String label;
	private ExportBlacklist exportBlacklist;
	/**
	 * Export name to replacement name, filled by exportmapping lines. The first mapping for a
	 * source wins, and mapExportName returns a name unchanged when it has no entry.
	 */
	private Map<String, String> exportMapping = new HashMap<>();
	/**
	 * Every export name registered through addExportName. A repeated name is logged and not added
	 * again, and checkExportMappings compares the mapping sources and targets against this set.
	 */
	private Set<String> exportNames = new HashSet<>();
	/**
	 * Variable names given by jsonDataLimit, split on whitespace. finishBlocks warns about names
	 * with no matching variable.
	 */
	private Set<String> jsonDataVars = new HashSet<>();
	private SurveySettings surveySettings;
	/**
	 * Keyword to SCRIPT_ACTION lookup, filled once in the static initializer and read only by
	 * getAction.
	 */
	private static HashMap<String, SCRIPT_ACTION> actionNames;
	/**
	 * Lowercased keyword to SCRIPT_COMMAND lookup used by the constructor's dispatch. Lookups are
	 * exact, so a keyword in any other case resolves to unknown.
	 */
	private static HashMap<String, SCRIPT_COMMAND> commandNames;
	private boolean rescueDataEnabled;
	private POSTEDIT postEditMode;
	private boolean postEditSet;
	private boolean postProcessing;
	private OCCURENCE occurrence;
	/**
	 * Screens named in the optional list of writeviewingtime. finishBlocks drops names that main
	 * does not contain, in check mode.
	 */
	private List<String> screenList;
	/**
	 * True only when the last writeviewingtime command carried a screen list. isViewingTimeScreen
	 * then restricts viewing-time variables to screenList.
	 */
	private boolean screenListLimited;
	private boolean viewingTimeSet;
	/**
	 * Characters used for number input and output. The constructor sets ',' as decimal and '.' as
	 * grouping separator, and single-character values from the script override them.
	 */
	private char decimalSeparator;
	private char groupingSeparator;
	private boolean gridOpenNoMissing;
	private boolean setFilterOnly;
	private boolean autoChangePbar;
	private boolean clearOnFilter = true;
	private boolean defaultNoMissing = true;
	private String[] params;
	private HashMap<String, DatabaseConnection> databaseConnections;
	private HashMap<String, Mailbox> mailboxes;
	private HashMap<String, SimpleDatabaseConnection> simpleDatabaseConnections;
	/**
	 * Table names per database index, filled by addDatabaseTable. Indexes start at 1 and match the
	 * keys of databaseNames.
	 */
	private HashMap<Integer, List<String>> databaseTables;
	private HashMap<Integer, String> databaseNames;
	/**
	 * Last database index handed out by addDatabaseTable. It is 0 until the first
	 * databaseconnection line.
	 */
	private int databaseIndex;
	private LinkedList<String> appliedLanguages;
	/**
	 * Next-screen jumps recorded during the case. restore re-applies the stored ones to their
	 * screens, and removeScreenJumps drops every jump that starts at a given screen.
	 */
	private LinkedList<NextScreenJump> screenJumps;
	private String functionName;
	private ElementList elementList;
	private ElementList whitelistElements;
	private String elementName;
	private int maxCount;
	/**
	 * Script block named "main". It is set while parsing, but it enters blockMap only in
	 * finishBlocks, after the follow-up block has been appended and main has been resolved.
	 */
	public ScriptBlock mainBlock;
	/**
	 * First block whose isFollowUp is true. Later follow-up blocks only log an error, and
	 * finishBlocks appends this block to main.
	 */
	public ScriptBlock followUpBlock;
	public SurveyBase surveyBase;
	private final List<String> removedEntries = new LinkedList<>();
	private final ChangeSet changeTracker = new ChangeSet();
	private boolean viewOnly;
	private DurationVar durationVar;
	private DurationVar postDurationVar;
	private TextVar languagesVar;
	/**
	 * Every named TextElement made through createTextVar, in creation order. addLanguage
	 * overwrites their texts from language files, and getTextLines lists them.
	 */
	private LinkedList<TextElement> textVars;
	/**
	 * Quota group opened by "quotagroup <name> begin" and not yet closed. quotavar and prequotavar
	 * lines join it until "quotagroup end" resets it to null.
	 */
	private QuotaGroup currentQuotaGroup;
	private boolean clearScreenOnBack;
	private boolean saveOnBackFlag;
	/**
	 * Most recently accepted variable. addVariable sets it, and so does a CATI-address compute
	 * that reuses an existing compute. export, untranslatable, json, exporttext and exporttitle
	 * lines act on it, so they must directly follow the definition they modify.
	 */
	private Question lastVariable;
	private ViewHost host;
	/**
	 * Named script blocks plus a wrapper ScriptBlock for each kept screen, keyed by the same name.
	 * Block and screen names therefore share one namespace, and main is added only in
	 * finishBlocks.
	 */
	private Map<String, ScriptBlock> blockMap;
	private boolean ipRecorded;
	private boolean enableTextReplace = true;
	private boolean enableKeyboard;
	private boolean disableExitOnAssert;
	private boolean backButtonOnFinish;
	private boolean feedback;
	private boolean ignoreFilter;
	private boolean ignoreAssert;
	private boolean ignoreNoMissing;
	private ProgressBar progressBar;
	/**
	 * Progress bar maximum from pbarmax. Any value of 0 or less, including the initial -1, makes
	 * finishBlocks use the screen count of main instead.
	 */
	private int pbarMax;
	// 1: arrays are initialized as missing, 2: by position
	private int arrayInitMode;
	private int autoSubmitDelay;
	private int maxAnswers;
	private int minNumAnswers;
	private GRIDERRORTYPE gridErrorType = GRIDERRORTYPE.nomissing;
	/**
	 * Optional numeric code from missingvalue. preload and restore mark values that match it as
	 * missing, and createColmap then adds a "__missing" line with it.
	 */
	private Integer missingValueOverride = null;
	private ScriptLog logger;
	private FinishForward finishForward;
	private int completedExitCode = 1;
	private ActionBlock changeLanguageBlock;
	private ActionBlock cmplBlock;
	private ActionBlock globalBackBlock;
	private ActionBlock globalContinueBlock;
	private ActionBlock globalInitBlock;
	private ActionBlock globalPreAssertionBlock;
	private ActionBlock resumeBlock;
	private ActionBlock startBlock;
	private ActionBlock timeoutBlock;
	private boolean initQuotaInstantly;
	private boolean createDefaultSortId;
	private boolean createLabelOpenValidation;
	private TextElement browserMsg;
	private TextElement singleMsg;
	private TextElement surveyClosedMsg;
	private TextElement idClosedMsg;
	private TextElement caseInUseMsg;
	private TextElement demoVersionMsg;
	private TextElement enterPasswordButton;
	private TextElement enterPasswordMsg;
	private TextElement badPasswordMsg;
	private TextElement wrongInterviewerMsg;
	private TextElement invalidIdMsg;
	private TextElement invalidStateMsg;
	private TextElement invalidNavMsg;
	private TextElement mixedModeMsg;
	private TextElement printPdfMsg;
	/**
	 * All variables keyed by name in definition order. createColmap assigns export columns and
	 * writeVarInc writes entries in this order, so the order of addVariable calls decides the
	 * column layout.
	 */
	private LinkedHashMap<String, Question> variableMap;
	private boolean showHelpText = true;
	private boolean showInterviewerHelpText = true;
	private HELPTEXT_POSITION helpTextPosition;
	private boolean helpPositionSet;
	private boolean translationFlag;
	private boolean dataFlag;
	private boolean marked;
	private String infoMailbox;
	private LinkedHashMap<String, Screen> screenMap;
	private LinkedHashMap<String, SurveyQuestion> questionMap;
	private LinkedHashMap<String, QuotaGroup> quotaGroupMap;
	/**
	 * Named action blocks from actionblock lines, looked up by getActionBlock. These are separate
	 * from the global hook blocks held in the single fields below.
	 */
	private NamedList actionBlocks;
	private NamedList openNumFormats;
	private NamedList sortOrders;
	private NamedList components;
	private Map<String, VarArray> varArrayMap;
	private Map<String, QuotaVar> quotaVarMap;
	private Map<String, PreQuotaVar> preQuotaVarMap;
	private String missingLabel;
	private String itemMissingLabel;
	private String noValueLabel;
	private String completeAnswerLabel;
	/**
	 * The write and send conditions start as BoolExpr objects built from the fixed text "1 eq 2"
	 * and are replaced by datawritecondition, quotawritecondition and datasendcondition lines.
	 * finishBlocks links all three.
	 */
	private BoolExpr dataWriteCondition;
	private BoolExpr quotaWriteCondition;
	private BoolExpr dataSendCondition;
	/**
	 * Usage counter per accepted question, sorted by name. addQuestion adds each with a zero
	 * count, and checkQuestionCounts lets main count the occurrences.
	 */
	private Map<String, QuestionUsage> questionCounts;
	private NumVar breakCountVar;
	private NumVar finishVar;
	private NumVar revivalsVar;
	private StringVar screenHistoryVar;
	private StringVar screenStackVar;
	private CatiSysVariables catiSysVariables;
	/**
	 * Null until the first catiaddressdata line, true between begin and end, and false after end.
	 * The state decides whether compute and textelement names get the "cati.address." prefix.
	 */
	private Boolean catiAddressActive;
	private TextVar iabPasswordVar;

	static {
		// Fills the two keyword tables once per class load. Enum constants that collide with Java
		// keywords carry a trailing underscore, so they are put back under the plain spelling.
		actionNames = null;
		commandNames = null;
		if (actionNames == null) {
			actionNames = new HashMap<>();
			for (SCRIPT_ACTION action : SCRIPT_ACTION.values()) {
				actionNames.put(action.name(), action);
			}
			// keywords can't be enum names, so they are registered without the trailing underscore
			actionNames.remove(SCRIPT_ACTION.if_.name());
			actionNames.remove(SCRIPT_ACTION.for_.name());
			actionNames.remove(SCRIPT_ACTION.foreach_.name());
			actionNames.remove(SCRIPT_ACTION.while_.name());
			actionNames.put("if", SCRIPT_ACTION.if_);
			actionNames.put("for", SCRIPT_ACTION.for_);
			actionNames.put("foreach", SCRIPT_ACTION.foreach_);
			actionNames.put("while", SCRIPT_ACTION.while_);
		}
		if (commandNames == null) {
			commandNames = new HashMap<>();
			for (SCRIPT_COMMAND command : SCRIPT_COMMAND.values()) {
				// Command names are stored lowercased; for example, the constants decimalSeparator
				// and groupingSeparator are found under "decimalseparator" and
				// "groupingseparator".
				commandNames.put(command.name().toLowerCase(), command);
			}
			// assert_ and if_ are re-keyed without the underscore, as in the action table, so the
			// script writes "assert" and "if".
			commandNames.remove(SCRIPT_COMMAND.assert_.name());
			commandNames.remove(SCRIPT_COMMAND.if_.name());
			commandNames.put("assert", SCRIPT_COMMAND.assert_);
			commandNames.put("if", SCRIPT_COMMAND.if_);
		}
	}

	/**
	 * Builds the whole model in one pass. It sets defaults, creates the fixed message texts and
	 * system variables, then dispatches every script line. Any exception is logged with its stack
	 * trace and swallowed, so the object is still returned with whatever was read before the
	 * failure. Settings commands take effect only for definitions that follow them in the script.
	 */
	public Navigator(SurveyBase surveyBase, ViewHost host, String[] params, String elementName,
			String jsessionId, ScriptReader reader) {
		// These collections are created before the try block, so they exist even if the first
		// steps inside it throw.
		quotaNames = new LinkedList<>();
		filterStack = new LinkedList<>();
		chapterStack = new LinkedList<>();
		chapterRoot = new ChapterNode(null);
		jsonDataVars = new HashSet<>();
		try {
			this.surveyBase = surveyBase;
			logger = surveyBase.getLog();
			arrayInitMode = 1;
			questionMap = new LinkedHashMap<>();
			screenMap = new LinkedHashMap<>();
			variableMap = new LinkedHashMap<>();
			quotaVarMap = new LinkedHashMap<>();
			preQuotaVarMap = new LinkedHashMap<>();
			quotaGroupMap = new LinkedHashMap<>();
			actionBlocks = new NamedList();
			openNumFormats = new NamedList();
			sortOrders = new NamedList();
			components = new NamedList();
			textVars = new LinkedList<>();
			varArrayMap = new HashMap<>();
			this.host = host;
			// The host gets its back-reference before parsing, because html lines hand content to
			// it during the loop.
			this.host.setNavigator(this);
			appliedLanguages = new LinkedList<>();
			databaseConnections = new HashMap<>();
			mailboxes = new HashMap<>();
			simpleDatabaseConnections = new HashMap<>();
			databaseTables = new HashMap<>();
			databaseNames = new HashMap<>();
			databaseIndex = 0;
			screenJumps = new LinkedList<>();
			groupingSeparator = '.';
			decimalSeparator = ',';
			autoSubmitDelay = 0;
			itemMissingLabel = "Bitte antworten Sie auf alle Kategorien.";
			completeAnswerLabel = "Bitte antworten Sie vollst\u00e4ndig samt Texteingaben.";
			missingLabel = "Bitte beantworten Sie die Frage.";
			// Export-count limit for questions, copied into each QuestionDefinition by
			// addQuestion. A multiexportlimit line therefore changes only the questions defined
			// after it, and so do defaultnomissing and gridopennomissing.
			maxCount = Integer.MAX_VALUE;
			maxAnswers = Integer.MAX_VALUE;
			minNumAnswers = 0;
			noValueLabel = "Keine Angabe";
			this.params = params;
			surveySettings = this.surveyBase.getResources().getSurveySettings(getSurveyName());
			elementList = new ElementList();
			// With a non-empty element name, only blocks, screens and questions listed in that
			// whitelist are kept. The ones left out are recorded in elementList instead of being
			// stored.
			if (!EmptyChecks.isEmpty(elementName)) {
				this.elementName = elementName;
				whitelistElements = this.surveyBase.getResources().getElementList(getSurveyName(), elementName);
			}
			helpTextPosition = HELPTEXT_POSITION.template;
			questionCounts = new TreeMap<>();

			// These built-in messages are created while enableTextReplace is still true, so they
			// are translatable texts. Later message commands such as badpasswordmsg only replace
			// their text.
			browserMsg = createTextVar("_browsermsg", "Bitte benutzen Sie zum Navigieren nicht die Browser-Buttons!");
			singleMsg = createTextVar("_singlemsg", "Labels unstimmig");
			idClosedMsg = createTextVar("_idclosed",
					"Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");
			caseInUseMsg = createTextVar("_caseinuse", "The requested case is currently in use. Please try again later.");
			demoVersionMsg = createTextVar("_demoversion", "This execution is not possible due to a missing license.");
			badPasswordMsg = createTextVar("_badpassword", "Sorry, but this password is wrong.");
			enterPasswordButton = createTextVar("_enterpasswordbutton", "OK");
			enterPasswordMsg = createTextVar("_enterpassword",
					"Please enter your password to access your personal questionnaire.");
			wrongInterviewerMsg = createTextVar("_wronginterviewer", "This case is assigned to another interviewer.");
			invalidIdMsg = createTextVar("_invalidrespid",
					"Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");
			invalidStateMsg = createTextVar("_invalidstate",
					"Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");
			invalidNavMsg = createTextVar("_invalidnavigation", "This navigation is not possible.");
			mixedModeMsg = createTextVar("_mixedmode", "This case is currently not editable in this survey mode.");
			printPdfMsg = createTextVar("_printpdf", "An unexpected error occured while printing the PDF.");
			surveyClosedMsg = createTextVar("_surveyclosed",
					"The survey is currently inactive. Please try again in a few minutes. If this messages still appears the survey might already have been closed.");

			// System variables follow in a fixed order, which becomes their order in variableMap
			// and so in the export columns. The variables added with true also register their
			// export name.
			StringVar idModeVar = new StringVar("_idmode", this);
			idModeVar.setExportFormat(null);
			addVariable(idModeVar);

			durationVar = new DurationVar("_duration", this);
			durationVar.setExported(true);
			durationVar.setDescription("Interview duration (in milliseconds)");
			addVariable(durationVar, true);

			postDurationVar = new DurationVar("_durationpp", this);
			postDurationVar.setExported(StyleConfig.isPostProcessingEnabled());
			postDurationVar.setDescription("Post processing duration (in milliseconds)");
			addVariable(postDurationVar, true);

			NumVar caseIdVar = new NumVar("_caseid", this);
			caseIdVar.setExportFormat(new ExportFormat(1, 30, "0"));
			// The case id comes from surveyBase.getCaseId through getCatiAddressBase.
			caseIdVar.setStringValue(getCatiAddressBase());
			caseIdVar.setExported(true);
			caseIdVar.setDescription("Unique system internal case number");
			addVariable(caseIdVar, true);

			StringVar respIdVar = new StringVar("_respid", this);
			respIdVar.setExportFormat(new ExportFormat(1, 64, "text"));
			respIdVar.setStringValue(this.surveyBase.getRespondentId());
			respIdVar.setExported(true);
			respIdVar.setDescription("Respondent identifier");
			addVariable(respIdVar, true);

			StringVar randomIdVar = new StringVar("_randomid", this);
			randomIdVar.setExportFormat(null);
			randomIdVar.setStringValue(BlockParser.randomId(20));
			addVariable(randomIdVar);

			StringVar jsessionIdVar = new StringVar("_jsessionid", this);
			jsessionIdVar.setExportFormat(null);
			jsessionIdVar.setStringValue(jsessionId);
			addVariable(jsessionIdVar);

			StringVar uniqueKeyVar = new StringVar("_uniquekey", this);
			uniqueKeyVar.setExportFormat(null);
			addVariable(uniqueKeyVar);

			StringVar currentScreenVar = new StringVar("_currentScreen", this);
			currentScreenVar.setExportFormat(new ExportFormat(1, 40, "text"));
			currentScreenVar.setExported(true);
			currentScreenVar.setDescription("Last shown screen");
			addVariable(currentScreenVar, true);

			StringVar surveyNameVar = new StringVar("_surveyname", this);
			surveyNameVar.setExportFormat(new ExportFormat(1, 40, "text"));
			surveyNameVar.setStringValue(getSurveyName());
			surveyNameVar.setExported(true);
			surveyNameVar.setDescription("Study name");
			addVariable(surveyNameVar);

			// Holds the applied languages as a space-separated list, which addLanguage extends by
			// one entry per call.
			languagesVar = new TextVar("_languages", this, false);
			addVariable(languagesVar);
			addVariable(new TextVar("_quotaerrormsg", this));
			addVariable(new TextVar("_infomail", this, true));
			addVariable(new TextVar("_infomailrecipient", this, true));
			addVariable(new TextVar("_infomailsubject", this, true));
			// Creates template1 to template8, since the loop stops before 9.
			for (int i = 1; i < 9; i++) {
				addVariable(new TextVar("template" + i, this, true));
			}

			// The finish code starts as a fresh NumValue. getFinished, setFinished and
			// resetFinished read and write it, and getCurrentScreenValue tests it against 0.
			finishVar = new NumVar("_finished", this);
			finishVar.setValue(new NumValue());
			finishVar.setExportFormat(new ExportFormat(1, 10, "0"));
			finishVar.setExported(true);
			finishVar.setDescription("Finish code");
			addVariable(finishVar, true);

			NumVar missingVar = new NumVar("_missing", this);
			// Created with 0.0 in the missing state.
			missingVar.setValue(new NumValue(0.0, VARSTATE.missing));
			missingVar.setExportFormat(null);
			addVariable(missingVar);

			NumVar revisionVar = new NumVar("_revision", this);
			revisionVar.setExportFormat(null);
			addVariable(revisionVar);
			revisionVar.setDescription("Northwind Survey software version number");
			revisionVar.setValue(new NumValue(2812.0));

			NumVar cancelVar = new NumVar("_cancel", this);
			cancelVar.setValue(new NumValue());
			cancelVar.setExportFormat(null);
			addVariable(cancelVar);

			NumVar resumeVar = new NumVar("_resume", this);
			resumeVar.setValue(new NumValue());
			resumeVar.setExportFormat(null);
			addVariable(resumeVar);

			NumVar timeoutVar = new NumVar("_timeoutts", this);
			timeoutVar.setValue(new NumValue());
			timeoutVar.setExportFormat(null);
			addVariable(timeoutVar);

			DateVar startDateVar = new DateVar("_startdate", false, this);
			startDateVar.setExported(true);
			startDateVar.setDescription("Day of first contact (YYYYMMDD)");
			addVariable(startDateVar, true);

			TimeVar startTimeVar = new TimeVar("_starttime", false, this);
			startTimeVar.setExported(true);
			startTimeVar.setDescription("Daytime of first contact (HHMMSS)");
			addVariable(startTimeVar, true);

			DateVar finishDateVar = new DateVar("_finishdate", true, this);
			finishDateVar.setExported(true);
			finishDateVar.setDescription("Day of last contact (YYYYMMDD)");
			addVariable(finishDateVar, true);

			TimeVar finishTimeVar = new TimeVar("_finishtime", true, this);
			finishTimeVar.setExported(true);
			finishTimeVar.setDescription("Daytime of last contact (HHMMSS)");
			addVariable(finishTimeVar, true);

			DateVar currentDateVar = new DateVar("_currentdate", true, this);
			currentDateVar.setExportFormat(null);
			addVariable(currentDateVar);

			TimeVar currentTimeVar = new TimeVar("_currenttime", true, this);
			currentTimeVar.setExportFormat(null);
			addVariable(currentTimeVar);

			MillisVar currentMillisVar = new MillisVar("_currentmillis", true, this);
			currentMillisVar.setExportFormat(null);
			addVariable(currentMillisVar);

			DayOfWeekVar startDayOfWeekVar = new DayOfWeekVar("_startdayofweek", false, this);
			startDayOfWeekVar.setExported(true);
			addVariable(startDayOfWeekVar);

			// The break and revival counters are reset to 0 by start and increased one at a time
			// by incBreakCount and incRevivals.
			breakCountVar = new NumVar("_breakcount", this);
			breakCountVar.setValue(new NumValue());
			breakCountVar.setExportFormat(new ExportFormat(1, 10, "0"));
			breakCountVar.setExported(true);
			breakCountVar.setDescription("Number of breaks while questioning");
			addVariable(breakCountVar, true);

			revivalsVar = new NumVar("_revivals", this);
			revivalsVar.setValue(new NumValue());
			revivalsVar.setExportFormat(new ExportFormat(1, 10, "0"));
			revivalsVar.setExported(true);
			revivalsVar.setDescription("Number of revivals after questionnaire was closed");
			addVariable(revivalsVar, true);

			StringVar ipVar = new StringVar("_ip", this);
			ipVar.setExportFormat(new ExportFormat(1, 40, "text"));
			ipVar.setExported(true);
			ipVar.setDescription("Respondent's IP address");
			addVariable(ipVar);

			StringVar userAgentVar = new StringVar("_useragent", this);
			userAgentVar.setExportFormat(null);
			userAgentVar.setDescription("Respondent's user agent string");
			addVariable(userAgentVar);

			NumVar browserVar = new NumVar("_browser", this);
			browserVar.setExportFormat(new ExportFormat(1, 3, "0"));
			browserVar.setExported(true);
			browserVar.setDescription("Respondent's browser derived from user agent string");
			addVariable(browserVar, true);

			NumVar osVar = new NumVar("_os", this);
			osVar.setExportFormat(new ExportFormat(1, 3, "0"));
			osVar.setExported(true);
			osVar.setDescription("Respondent's operating system derived from user agent string");
			addVariable(osVar, true);

			iabPasswordVar = new TextVar("_iabpassword", this, false);
			addVariable(iabPasswordVar);

			// Screen history and screen stack are stored as space-separated screen names inside
			// these variables. All navigation helpers parse and rewrite them, so the state travels
			// with the saved case data.
			screenHistoryVar = new StringVar("_screenhistory", this);
			screenHistoryVar.setExportFormat(null);
			addVariable(screenHistoryVar);

			screenStackVar = new StringVar("_screenstack", this);
			screenStackVar.setExportFormat(null);
			addVariable(screenStackVar);

			// Creates ext1 to ext30, each exported as text. applyUrlParameters fills all thirty
			// from the URL, while restore re-applies only ext21 to ext30.
			for (int i = 1; i < 31; i++) {
				String name = "ext" + i;
				StringVar extVar = new StringVar(name, this);
				extVar.setExportFormat(new ExportFormat(1, 64, "text"));
				extVar.setExported(true);
				extVar.setDescription("External questionnaire parameter #" + i);
				addVariable(extVar);
			}

			RessourceAccess access = this.surveyBase.getResources();
			NamedList quotaMap = new NamedList();
			// The quota list is read only in check mode, and only the check-mode test in the
			// quotavar case reads it, so it stays empty otherwise.
			if (logger.isCheckMode()) {
				for (QuotaEntity entity : access.getQuotaEntities(getSurveyName())) {
					quotaMap.add(entity);
				}
			}

			Token[] dummyTokens = new BoolFactory("1 eq 2", null).getTokens();
			dataWriteCondition = new BoolExpr(dummyTokens);
			quotaWriteCondition = new BoolExpr(dummyTokens);
			dataSendCondition = new BoolExpr(dummyTokens);
			rescueDataEnabled = false;
			initQuotaInstantly = false;
			// Default Java class name "Func_" followed by the survey name, replaced by a
			// javalibclass line.
			functionName = "Func_" + surveyBase.getSurveyName();
			blockMap = new HashMap<>();
			postEditMode = POSTEDIT.none;
			occurrence = OCCURENCE.none;
			// The bar starts 200 wide. pbarMax of -1 leaves the maximum to finishBlocks.
			progressBar = new ProgressBar();
			progressBar.setWidth(200);
			pbarMax = -1;

			// Lines that yield no tokens are skipped. For every other line the first token's
			// keyword picks the command, and each case sets handled only when its syntax matches.
			// A known keyword with wrong arguments is therefore also reported as an unknown
			// command.
			while (reader.hasNext()) {
				Token[] tokens;
				if ((tokens = reader.nextLine().getTokens()) != null && tokens.length > 0) {
					boolean handled = false;
					String token = tokens[0].getKeyword();
					logger.debug("command:" + token);
					// getCommand returns SCRIPT_COMMAND.unknown instead of null, so the switch
					// always receives a value and unknown falls to default.
					SCRIPT_COMMAND command = getCommand(token);
					switch (command) {
					// Form: actionblock <name> <token of type 8> <group>. The first definition of
					// a name is kept, and a duplicate logs an error without replacing it.
					case actionblock: {
						if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8
								&& tokens[3].getType() == 6) {
							String blockName = tokens[1].getText();
							checkVarName(blockName);
							if (getActionBlock(blockName) != null) {
								logger.error("ActionBlock " + blockName + " already exists!");
								break;
							}
							actionBlocks.add(new ActionBlock(blockName, ((TokenGroup) tokens[3]).getTokens(), this));
							handled = true;
						}
						break;
					}
					// Form: array <name> followed by a group holding exactly one integer token,
					// which gives the size. The array uses arrayInitMode as it stands at this
					// line.
					case array: {
						Token[] subTokens;
						String size;
						if (tokens.length == 3 && tokens[1].getType() == 2 && tokens[2].getType() == 5
								&& (subTokens = ((TokenGroup) tokens[2]).getTokens()).length == 1
								&& subTokens[0].getType() == 2 && BlockParser.isInt(size = subTokens[0].getText())) {
							String arrayName = tokens[1].getText();
							checkVarName(arrayName);
							addVariable(new ArrayVar(arrayName, BlockParser.toInt(size), this, false, arrayInitMode,
									Variable.VARTYPE.QARRAY));
							handled = true;
						}
						break;
					}
					// "missing" sets mode 1 and "position" sets mode 2, case-insensitively. Any
					// other value leaves the mode unchanged and the line unhandled.
					case arrayinitmode: {
						String mode;
						if ((mode = BlockParser.getValue(tokens, logger)).equalsIgnoreCase("missing")) {
							arrayInitMode = 1;
							handled = true;
							break;
						}
						if (mode.equalsIgnoreCase("position")) {
							arrayInitMode = 2;
							handled = true;
						}
						break;
					}
					// tokens[1] names the new sort order and tokens[3] an already defined
					// variable, which must be an array. A missing variable is a script error only
					// in check mode. An existing variable that is not an array leaves the line
					// unhandled.
					case arraysortorder: {
						if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8
								&& tokens[3].getType() == 2) {
							String arrayName = tokens[3].getText();
							Question arrayVar;
							if ((arrayVar = getVariable(arrayName)) != null) {
								if (arrayVar.isArray()) {
									String orderName = tokens[1].getText();
									checkVarName(orderName);
									sortOrders.add(new ArraySortOrder(this, orderName, (ArrayVar) arrayVar));
									handled = true;
								}
								break;
							}
							if (logger.isCheckMode()) {
								logger.scriptError("ArraySortOrder definition " + arrayName + " not found");
							}
						}
						break;
					}
					// Boolean settings in this switch all use BlockParser.toBoolean on the single
					// value and always count as handled.
					case autochangepbar:
						autoChangePbar = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case autosubmitdelay:
						autoSubmitDelay = BlockParser.toNumber(BlockParser.getValue(tokens, logger));
						handled = true;
						break;
					case badpasswordmsg:
						badPasswordMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					// Only the four-token form passes this check. In check mode the name must not
					// already be used by a variable, screen or block.
					case block: {
						if (tokens.length != 4 && (tokens.length != 5 || tokens[4].getType() != 2)
								|| tokens[0].getType() != 2 || tokens[1].getType() != 2 || tokens[2].getType() != 8
								|| tokens[3].getType() != 4 || tokens.length != 4) {
							break;
						}
						handled = true;
						String blockName = tokens[1].getText();
						checkVarName(blockName);
						if (logger.isCheckMode()) {
							Object existing;
							if ((existing = getVariable(blockName)) == null) {
								existing = screenMap.get(blockName);
							}
							if (existing == null) {
								existing = blockMap.get(blockName);
							}
							if (existing != null) {
								logger.scriptError("An object named '" + blockName + "' already exists");
							}
						}
						ScriptBlock block = new ScriptBlock(blockName, ((TokenGroup) tokens[3]).getTokens(), this,
								blockMap, reader, this.surveyBase, logger, elementList);
						// main is stored only in mainBlock and skips the whitelist test. It is
						// never filtered out, and it reaches blockMap only in finishBlocks.
						if (blockName.equals("main")) {
							mainBlock = block;
							break;
						}
						// The follow-up assignment happens before the whitelist test, so a
						// follow-up block is remembered even when the whitelist then keeps it out
						// of blockMap.
						if (block.isFollowUp()) {
							if (followUpBlock == null) {
								followUpBlock = block;
							} else {
								logger.error(String.format("Follow-Up block already defined [%s]",
										followUpBlock.getName()));
							}
						}
						if (whitelistElements != null && !whitelistElements.containsBlock(blockName)) {
							elementList.addBlock(blockName);
							logger.info("Block " + blockName + " removed due to whitelist");
							break;
						}
						blockMap.put(block.getName(), block);
						break;
					}
					case caseinusemsg:
						caseInUseMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					// begin opens a CATI address section and end closes it. A second begin logs
					// "Expected end" when a section is still open, or "Overriding definition"
					// after an earlier end. An end without an open section logs an error and still
					// closes.
					case catiaddressdata:
						if (tokens.length == 2 && tokens[1].getType() == 2) {
							if (tokens[1].getKeyword().equals("begin")) {
								if (catiAddressActive != null) {
									String message = catiAddressActive
											? "CatiAddressData: Expected end"
											: "CatiAddressData: Overriding definition";
									logger.error(message);
								}
								catiAddressActive = true;
								handled = true;
								break;
							}
							if (tokens[1].getKeyword().equals("end")) {
								if (catiAddressActive == null || !catiAddressActive) {
									logger.error("CatiAddressData: Missing CatiAddressData begin");
								}
								catiAddressActive = false;
								handled = true;
							}
						}
						break;
					// Each global hook block follows this pattern: a repeated definition warns in
					// check mode and replaces the earlier one, and the line counts as handled only
					// when BlockParser.parseActionBlock returns a block.
					case changelanguageactionblock:
						if (logger.isCheckMode() && changeLanguageBlock != null) {
							logger.warning("changeLanguageActionBlock defined multiple times");
						}
						changeLanguageBlock = BlockParser.parseActionBlock(tokens, this);
						handled = changeLanguageBlock != null;
						break;
					// The line is split at the type-8 token. The head is the keyword alone or the
					// keyword plus a name, and the tail must be one tag token. The new entry is
					// appended and the whole current stack is passed to the chapter tree.
					case chapter: {
						List<Token[]> parts;
						Token[] head;
						if ((parts = Token.splitAt(tokens, 8)).size() == 2
								&& ((head = parts.get(0)).length == 1
										|| head.length == 2 && head[1].getType() == 2)) {
							String chapterName = head.length == 1 ? null : head[1].getText();
							Token[] tail;
							if ((tail = parts.get(1)).length == 1) {
								String tag = tail[0].getText();
								chapterStack.add(new TagEntry(chapterName, tag));
								chapterRoot.add(chapterStack);
								handled = true;
							}
						}
						break;
					}
					// Obsolete commands are accepted and ignored, with a warning only in check
					// mode.
					case checksum:
					case clearfilteredquestions:
					case computemissingaszero:
					case defaultlanguage:
					case gtcdataexportcondition:
					case gtcreplaceexistingcases:
					case numqdecimalseparators:
					case presetfromlast:
					case writeobserverfiles:
						if (logger.isCheckMode()) {
							logger.warning(Ressources.messages.get("TXT_COMMAND_OBSOLETE") + " [" + command.name()
									+ "]");
						}
						handled = true;
						break;
					case clearonflt:
						clearOnFilter = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case clearscreenonback:
						clearScreenOnBack = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case cmplactionblock:
						if (logger.isCheckMode() && cmplBlock != null) {
							logger.warning("cmplActionBlock defined multiple times");
						}
						cmplBlock = BlockParser.parseActionBlock(tokens, this);
						handled = cmplBlock != null;
						break;
					// Form: completedexitcode <token of type 8> <integer>. The default stays 1
					// otherwise.
					case completedexitcode:
						if (tokens.length == 3 && tokens[1].getType() == 8) {
							completedExitCode = BlockParser.toInt(tokens[2].getText());
							handled = true;
						}
						break;
					case component:
						if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8) {
							components.add(new Component(tokens[1].getText(), tokens[3].getText()));
							handled = true;
						}
						break;
					// Outside a CATI address section, a compute is defined under its plain name
					// from the expression that Token.from takes from position 2.
					case compute: {
						if (tokens.length > 3 && tokens[1].getType() == 2 && tokens[2].getType() == 8) {
							String varName = tokens[1].getText();
							if (!isCatiAddressOpen()) {
								checkVarName(varName);
								addVariable(new ComputeVar(varName, reader, Token.from(tokens, 2), this,
										Variable.VARTYPE.COMPUTE));
								handled = true;
								break;
							}
							// Inside a CATI address section the name gets the "cati.address."
							// prefix and the compute is neither exported nor stored. If a compute
							// of that name already exists, for example one created by prequotavar
							// through ensureCompute, it becomes lastVariable instead of being
							// redefined. A variable of another type there is a name clash.
							checkCatiVarName(varName);
							String addressName = catiAddressName(varName);
							Question existing;
							if ((existing = getVariable(addressName)) == null) {
								ComputeVar compute = new ComputeVar(addressName, reader, Token.from(tokens, 2), this,
										Variable.VARTYPE.COMPUTE);
								compute.setExportFormat(null);
								compute.setExported(false);
								compute.setStored(false);
								addVariable(compute);
							} else if (existing.getVarType() == Variable.VARTYPE.COMPUTE) {
								lastVariable = existing;
							} else {
								logger.error(String.format("Name clash [%s]", addressName));
							}
							handled = true;
						}
						break;
					}
					case createdefaultsortid:
						createDefaultSortId = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case createlabelopenvalidation:
						createLabelOpenValidation = BlockParser.toBoolean(BlockParser.getValue(tokens, logger),
								logger);
						handled = true;
						break;
					// The group after the name holds either table, <type 7>, (fields) or database,
					// <type 7>, table, <type 7>, (fields), as matched by Token.matches. A
					// duplicate connection name is logged, and the line still counts as handled.
					case databaseconnection: {
						if (Token.matches(tokens, 2, 2, 8, 4)) {
							handled = true;
							String connectionName = tokens[1].getText();
							checkVarName(connectionName);
							if (databaseConnections.get(connectionName) != null) {
								logger.error("DatabaseConnection " + connectionName + " already exists!");
								break;
							}
							String database = null;
							Token[] options;
							String table;
							Token[] fields;
							if (Token.matches(options = ((TokenGroup) tokens[3]).getTokens(), 3, 7, 4)) {
								table = options[0].getText();
								fields = ((TokenGroup) options[2]).getTokens();
							} else {
								if (!Token.matches(options, 3, 7, 3, 7, 4)) {
									logger.error("DatabaseConnection " + connectionName + " with invalid syntax!");
									break;
								}
								database = options[0].getText();
								table = options[2].getText();
								fields = ((TokenGroup) options[4]).getTokens();
							}
							// table and database names can't be bound as statement parameters, so they are
							// checked against SQL injection here
							if (!table.isEmpty() && table.matches("(?i)[a-z][a-z0-9_]*")) {
								// An explicit database name must satisfy the same pattern as the
								// table name. For example, "crm_db" passes, while "1db" or an
								// empty name stops the definition with an error.
								if (database != null
										&& (database.isEmpty() || !database.matches("(?i)[a-z][a-z0-9_]*"))) {
									logger.error(String.format("DatabaseConnection %s: Invalid database name '%s'",
											connectionName, database));
									break;
								}
								DatabaseConnection connection = new DatabaseConnection(this, connectionName, database,
										table, fields);
								databaseConnections.put(connectionName, connection);
								// The table is recorded under the name the connection reports from
								// getDatabaseName, not the raw database token, which is null in
								// the three-token form.
								addDatabaseTable(connection.getDatabaseName(), table);
								break;
							}
							logger.error(String.format("DatabaseConnection %s: Invalid table name '%s'",
									connectionName, table));
						}
						break;
					}
					// The condition needs at least two tokens after the keyword. Everything from
					// position 1 becomes the new expression and replaces the earlier one.
					case datasendcondition:
						if (tokens.length > 2) {
							dataSendCondition = new BoolExpr(Token.from(tokens, 1));
							handled = true;
						}
						break;
					case datawritecondition:
						if (tokens.length > 2) {
							dataWriteCondition = new BoolExpr(Token.from(tokens, 1));
							handled = true;
						}
						break;
					case decimalformat: {
						if (tokens.length > 3 && tokens[1].getType() == 2 && tokens[2].getType() == 8
								&& tokens[3].getType() == 4) {
							String formatName = tokens[1].getText();
							checkVarName(formatName);
							Token[] formatTokens = ((TokenGroup) tokens[3]).getTokens();
							addVariable(new DecimalFormatVar(formatName, formatTokens, this));
							handled = true;
						}
						break;
					}
					// Only a one-character value is taken; for example, "." is accepted, while
					// ".." leaves the separator unchanged and the line unhandled.
					case decimalSeparator: {
						String separator;
						if ((separator = BlockParser.getValue(tokens, logger)).length() == 1) {
							decimalSeparator = separator.charAt(0);
							handled = true;
						}
						break;
					}
					case decisionvar: {
						if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8
								&& tokens[3].getType() == 4) {
							String varName = tokens[1].getText();
							checkVarName(varName);
							addVariable(new DecisionVar(varName, ((TokenGroup) tokens[3]).getTokens(), this));
							handled = true;
						}
						break;
					}
					case defaultnomissing:
						defaultNoMissing = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case demoversionmsg:
						demoVersionMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					// The group must read (file, keyVariable). The key variable must already be
					// defined above this line, otherwise the line stays unhandled.
					case dictfilevar: {
						if (tokens.length == 4 && tokens[2].getType() == 8 && tokens[3].getType() == 4) {
							String varName = tokens[1].getText();
							checkVarName(varName);
							Token[] args;
							if ((args = ((TokenGroup) tokens[3]).getTokens()).length == 3 && args[1].is(",")) {
								String fileName = args[0].getText();
								Question keyVar;
								if ((keyVar = getVariable(args[2].getText())) != null) {
									addVariable(new DictFileVar(varName, fileName, keyVar,
											this.surveyBase.getSurveyName(), this.surveyBase.getResources(), this));
									handled = true;
								}
							}
						}
						break;
					}
					case disableexitonassert:
						disableExitOnAssert = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case enablekeyboard:
						enableKeyboard = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case enabletextreplace:
						enableTextReplace = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					// The chapter name is optional. Mismatches are reported only in check mode,
					// and the innermost chapter is removed whether or not the names match. On an
					// empty stack nothing is removed.
					case endchapter: {
						if (tokens.length != 1 && (tokens.length != 2 || tokens[1].getType() != 2)) {
							break;
						}
						if (logger.isCheckMode()) {
							String chapterName = tokens.length == 2 ? tokens[1].getText() : null;
							if (chapterStack.isEmpty()) {
								logger.scriptError(String.format("endchapter %s without previous chapter",
										chapterName != null ? chapterName : ""));
							} else if (!chapterStack.getLast().matches(chapterName)) {
								String lastName;
								if ((lastName = chapterStack.getLast().getName()) == null) {
									lastName = "without name";
								}
								logger.scriptError(String.format("endchapter %s doesn't fit to chapter %s",
										chapterName != null ? chapterName : "", lastName));
							}
						}
						if (!chapterStack.isEmpty()) {
							chapterStack.removeLast();
						}
						handled = true;
						break;
					}
					// Same rules as endchapter, but on the filter stack, whose innermost entry is
					// at the head, so peek and pop are used.
					case endfilter: {
						if (tokens.length != 1 && (tokens.length != 2 || tokens[1].getType() != 2)) {
							break;
						}
						if (logger.isCheckMode()) {
							String filterName = tokens.length == 2 ? tokens[1].getText() : null;
							if (filterStack.isEmpty()) {
								logger.scriptError(String.format("endfilter %s without previous setfilter",
										filterName != null ? filterName : ""));
							} else if (!filterStack.peek().matches(filterName)) {
								String lastName;
								if ((lastName = filterStack.peek().getName()) == null) {
									lastName = "without name";
								}
								logger.scriptError(String.format("endfilter %s doesn't fit to setfilter %s",
										filterName != null ? filterName : "", lastName));
							}
						}
						if (!filterStack.isEmpty()) {
							filterStack.pop();
						}
						handled = true;
						break;
					}
					case enterpasswordbutton:
						enterPasswordButton.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					case enterpasswordmsg:
						enterPasswordMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					// Marks lastVariable for export. The line must directly follow the definition
					// it refers to.
					case export:
						if (tokens.length == 1) {
							markExport();
							handled = true;
						}
						break;
					// A second exportblacklist replaces the first and logs an error. Its third
					// token is handed to ExportBlacklist, which createColmap consults for each
					// variable.
					case exportblacklist:
						if (exportBlacklist != null) {
							logger.error("multiple, overriding definition of ExportBlacklist.");
						}
						if (Token.matches(tokens, 2, 8, 3)) {
							exportBlacklist = new ExportBlacklist(tokens[2].getText());
							handled = true;
						}
						break;
					// Needs exactly two further tokens, both of type 3: the source export name and
					// its replacement.
					case exportmapping:
						if (tokens.length == 3 && tokens[1].getType() == 3 && tokens[2].getType() == 3) {
							addExportMapping(tokens[1].getText(), tokens[2].getText());
							handled = true;
						}
						break;
					case exporttext:
						setExportText(tokens);
						handled = true;
						break;
					case exporttitle:
						setExportTitle(tokens);
						handled = true;
						break;
					case feedback:
						feedback = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case finishforward:
						if (finishForward != null) {
							logger.error("multiple, overriding definition of FinishForward.");
						}
						if (tokens.length == 3 && tokens[1].getType() == 8 && tokens[2].getType() == 6) {
							finishForward = new FinishForward(((TokenGroup) tokens[2]).getTokens(), this);
							handled = true;
						}
						break;
					// The component named in tokens[1] must have been defined by an earlier
					// component line, otherwise the line is unhandled.
					case generalheader: {
						Component component;
						if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8
								&& (component = (Component) components.get(tokens[1].getText())) != null) {
							component.setHeader(tokens[3].getText());
							handled = true;
						}
						break;
					}
					case globalbackactionblock:
						if (logger.isCheckMode() && globalBackBlock != null) {
							logger.warning("globalBackActionBlock defined multiple times");
						}
						globalBackBlock = BlockParser.parseActionBlock(tokens, this);
						handled = globalBackBlock != null;
						break;
					case globalcontinueactionblock:
						if (logger.isCheckMode() && globalContinueBlock != null) {
							logger.warning("globalContinueActionBlock defined multiple times");
						}
						globalContinueBlock = BlockParser.parseActionBlock(tokens, this);
						handled = globalContinueBlock != null;
						break;
					case globalinitactionblock:
						if (logger.isCheckMode() && globalInitBlock != null) {
							logger.warning("globalInitActionBlock defined multiple times");
						}
						globalInitBlock = BlockParser.parseActionBlock(tokens, this);
						handled = globalInitBlock != null;
						break;
					case globalpreassertionactionblock:
						if (logger.isCheckMode() && globalPreAssertionBlock != null) {
							logger.warning("globalPreAssertionActionBlock defined multiple times");
						}
						globalPreAssertionBlock = BlockParser.parseActionBlock(tokens, this);
						handled = globalPreAssertionBlock != null;
						break;
					// The value is matched lowercased against GRIDERRORTYPE. An unknown value
					// falls back to all and logs an error, but the line still counts as handled.
					case griderrortype: {
						String value = BlockParser.getValue(tokens, logger);
						try {
							gridErrorType = GRIDERRORTYPE.valueOf(value.toLowerCase());
						} catch (Exception e) {
							gridErrorType = GRIDERRORTYPE.all;
							logger.error("Invalid value for GridErrorType: " + value);
						}
						handled = true;
						break;
					}
					case gridopennomissing:
						gridOpenNoMissing = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					// The group name comes from BlockParser.getName, and the reader is passed to
					// GroupVar along with it.
					case group: {
						String groupName = BlockParser.getName(tokens, logger);
						checkVarName(groupName);
						addVariable(new GroupVar(groupName, reader, this));
						handled = true;
						break;
					}
					case groupingSeparator: {
						String separator;
						if ((separator = BlockParser.getValue(tokens, logger)).length() == 1) {
							groupingSeparator = separator.charAt(0);
							handled = true;
						}
						break;
					}
					// An unknown position keeps template and leaves the line unhandled, so it is
					// also reported as unknown. A second valid definition logs an error and
					// overrides the first.
					case helptextposition:
						if (Token.matches(tokens, 2, 8, 2)) {
							try {
								helpTextPosition = HELPTEXT_POSITION.valueOf(tokens[2].getText().toLowerCase());
								handled = true;
							} catch (Exception e) {
								helpTextPosition = HELPTEXT_POSITION.template;
							}
							if (handled) {
								if (helpPositionSet) {
									logger.error("HelptextPosition: Multiple, overriding definitions.");
								}
								helpPositionSet = true;
							}
						}
						break;
					// Without a host the html line is accepted and dropped. With a host only a
					// type-6 group is passed on.
					case html:
						if (tokens.length == 2) {
							if (this.host == null) {
								handled = true;
								break;
							}
							if (tokens[1].getType() == 6) {
								this.host.addHtml(((TokenGroup) tokens[1]).getContent(), token, logger, this);
								handled = true;
							}
						}
						break;
					case idclosedmsg:
						idClosedMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					case ignoreassert:
						ignoreAssert = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case ignorefilter:
						ignoreFilter = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case ignorenomissing:
						ignoreNoMissing = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case infomailbox:
						infoMailbox = BlockParser.getValue(tokens, logger);
						handled = true;
						break;
					case initquotainstantly:
						if (tokens.length == 1) {
							initQuotaInstantly = true;
							handled = true;
						}
						break;
					case intrandom: {
						if (tokens.length == 5 && tokens[1].getType() == 2 && tokens[2].getType() == 8) {
							String varName = tokens[1].getText();
							checkVarName(varName);
							int min = BlockParser.toInt(tokens[3].getText());
							int max = BlockParser.toInt(tokens[4].getText());
							addVariable(new IntRandomVar(varName, min, max, this));
							handled = true;
						}
						break;
					}
					case invalididmsg:
						invalidIdMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					case invalidinterviewermsg:
						wrongInterviewerMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					case invalidstatemsg:
						invalidStateMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					case invalidnavmsg:
						invalidNavMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					case invalidsinglemsg:
						singleMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					case itemmissingtext:
						itemMissingLabel = BlockParser.getValue(tokens, logger);
						handled = true;
						break;
					case javalibclass:
						functionName = BlockParser.getValue(tokens, logger);
						handled = true;
						break;
					case json:
						setJson(tokens);
						handled = true;
						break;
					// Each definition replaces the earlier list; for example, the value "age
					// sex\tregion" gives the three names age, sex and region.
					case jsondatalimit: {
						if (!jsonDataVars.isEmpty()) {
							logger.info("jsonDataLimit defined multiple times");
						}
						if (Token.matches(tokens, 2, 8, 3)) {
							jsonDataVars.clear();
							String limit = tokens[2].getText();
							for (String varName : limit.split("\\s+")) {
								jsonDataVars.add(varName);
							}
							handled = true;
						}
						break;
					}
					case labelopenerrormessage:
						completeAnswerLabel = BlockParser.getValue(tokens, logger);
						handled = true;
						break;
					// Accepted without any effect beyond the info message.
					case stackedbacknavigation:
						logger.info("StackedBackNavigation is currently disabled until development is finished");
						handled = true;
						break;
					// The option group has five or seven entries, matched by Token.matches. In
					// both forms options[0] and options[2] are the first two Mailbox arguments.
					// With five entries options[2] is also used as the user and options[4] as the
					// password, and with seven entries options[4] and options[6] are.
					case mailbox: {
						if (Token.matches(tokens, 2, 2, 8, 4)) {
							handled = true;
							String mailboxName = tokens[1].getText();
							checkVarName(mailboxName);
							if (mailboxes.get(mailboxName) != null) {
								logger.error("Mailbox " + mailboxName + " already exists!");
								break;
							}
							Token[] options;
							if (!Token.matches(options = ((TokenGroup) tokens[3]).getTokens(), 3, 7, 3, 7, 3)
									&& !Token.matches(options, 3, 7, 3, 7, 3, 7, 3)) {
								logger.error("Mailbox " + mailboxName + " with invalid syntax!");
								break;
							}
							String user = options[2].getText();
							String password = options[4].getText();
							if (options.length == 7) {
								user = options[4].getText();
								password = options[6].getText();
							}
							Mailbox mailbox = new Mailbox(this, mailboxName, options[0].getText(), options[2].getText(),
									user, password);
							mailboxes.put(mailboxName, mailbox);
						}
						break;
					}
					// "default" in any case restores the unlimited value Integer.MAX_VALUE;
					// minnumanswers below restores 0 in the same way.
					case maxnumanswers: {
						String value = BlockParser.getValue(tokens, logger);
						maxAnswers = value.equalsIgnoreCase("default") ? Integer.MAX_VALUE : BlockParser.toNumber(value);
						handled = true;
						break;
					}
					case minnumanswers: {
						String value = BlockParser.getValue(tokens, logger);
						minNumAnswers = value.equalsIgnoreCase("default") ? 0 : BlockParser.toNumber(value);
						handled = true;
						break;
					}
					case missingtext:
						missingLabel = BlockParser.getValue(tokens, logger);
						handled = true;
						break;
					// The flattened line must be keyword, type-8 token, value. A value outside the
					// int range leaves the override unset and is reported only in check mode,
					// while the line is still handled.
					case missingvalue: {
						Token[] flat;
						if ((flat = Token.flatten(tokens)).length == 3 && flat[1].getType() == 8) {
							try {
								missingValueOverride = Integer.parseInt(flat[2].getText());
								if (logger.isCheckMode()) {
									logger.warning(Ressources.messages.get("TXT_COMMAND_OBSOLETE") + " ["
											+ command.name() + "] Only used for compatibility reasons");
								}
							} catch (Exception e) {
								if (logger.isCheckMode()) {
									logger.scriptError("Allowed range for missingvalue is from -2147483648 to 2147483647");
								}
							}
							handled = true;
						}
						break;
					}
					case mixedmodemsg:
						mixedModeMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					// Only a positive limit is stored; for example, 0 or -3 logs an invalid-value
					// error and keeps the previous maxCount. Only questions defined after the line
					// receive the new limit.
					case multiexportlimit: {
						String value;
						int limit;
						if ((limit = BlockParser.toNumber(value = BlockParser.getValue(tokens, logger))) <= 0) {
							logger.error(String.format("%s (%s)", Ressources.messages.get("ERR_INVALID_VALUE"), value));
						} else {
							maxCount = limit;
						}
						handled = true;
						break;
					}
					case multigridq:
						addQuestion(tokens, QTYPE.multigridq, reader, questionCounts);
						handled = true;
						break;
					case multiq:
						addQuestion(tokens, QTYPE.multiq, reader, questionCounts);
						handled = true;
						break;
					case multiqtextinsert: {
						if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8
								&& tokens[3].getType() == 4) {
							String varName = tokens[1].getText();
							checkVarName(varName);
							addVariable(new MultiQTextInsert(varName, ((TokenGroup) tokens[3]).getTokens(), this));
							handled = true;
						}
						break;
					}
					case noanswerlabel:
						noValueLabel = BlockParser.getValue(tokens, logger);
						handled = true;
						break;
					case numq:
						addQuestion(tokens, QTYPE.numq, reader, questionCounts);
						handled = true;
						break;
					// Ten flat tokens: name, a type-8 token, four integer digit counts (min and
					// max before the comma, min and max after it), numeric min and max, and a
					// type-3 text. A ten-token line that fails these checks is left unhandled
					// without trying the eleven-token form.
					case opennumformat: {
						Token[] flat;
						if ((flat = Token.flatten(tokens)).length == 10) {
							if (flat[1].getType() == 2 && flat[2].getType() == 8 && flat[3].getType() == 2
									&& flat[4].getType() == 2 && flat[5].getType() == 2 && flat[6].getType() == 2
									&& flat[7].getType() == 2 && flat[8].getType() == 2
									&& BlockParser.isInt(flat[3].getText()) && BlockParser.isInt(flat[4].getText())
									&& BlockParser.isInt(flat[5].getText()) && BlockParser.isInt(flat[6].getText())
									&& BlockParser.isNumber(flat[7].getText())
									&& BlockParser.isNumber(flat[8].getText()) && flat[9].getType() == 3) {
								String formatName = flat[1].getText();
								checkVarName(formatName);
								int[] digits = new int[4];
								for (int i = 0; i < 4; i++) {
									digits[i] = BlockParser.toInt(flat[i + 3].getText());
								}
								double min = BlockParser.toDouble(flat[7].getText());
								double max = BlockParser.toDouble(flat[8].getText());
								if (logger.isCheckMode()) {
									checkOpenNumFormat(formatName, digits, min, max);
									if (openNumFormats.contains(formatName)) {
										logger.scriptError("OpenNumFormat namend " + formatName + " already exists");
									}
								}
								openNumFormats.add(new OpenNumFormat(formatName, digits, min, max, flat[9].getText(),
										false, 0.0, this));
								handled = true;
							}
							break;
						}
						// Eleven flat tokens add an integer step size before the text and create a
						// stepped format.
						if (flat.length == 11 && flat[1].getType() == 2 && flat[2].getType() == 8
								&& flat[3].getType() == 2 && flat[4].getType() == 2 && flat[5].getType() == 2
								&& flat[6].getType() == 2 && flat[7].getType() == 2 && flat[8].getType() == 2
								&& flat[9].getType() == 2 && BlockParser.isInt(flat[3].getText())
								&& BlockParser.isInt(flat[4].getText()) && BlockParser.isInt(flat[5].getText())
								&& BlockParser.isInt(flat[6].getText()) && BlockParser.isNumber(flat[7].getText())
								&& BlockParser.isNumber(flat[8].getText()) && BlockParser.isInt(flat[9].getText())
								&& flat[10].getType() == 3) {
							String formatName = flat[1].getText();
							checkVarName(formatName);
							int[] digits = new int[4];
							for (int i = 0; i < 4; i++) {
								digits[i] = BlockParser.toInt(flat[i + 3].getText());
							}
							double min = BlockParser.toDouble(flat[7].getText());
							double max = BlockParser.toDouble(flat[8].getText());
							double stepSize = BlockParser.toDouble(flat[9].getText());
							if (logger.isCheckMode()) {
								checkOpenNumFormat(formatName, digits, min, max);
								if (openNumFormats.contains(formatName)) {
									logger.scriptError("OpenNumFormat namend " + formatName + " already exists");
								}
							}
							openNumFormats.add(new OpenNumFormat(formatName, digits, min, max, flat[10].getText(), true,
									stepSize, this));
							handled = true;
						}
						break;
					}
					case openq:
						addQuestion(tokens, QTYPE.openq, reader, questionCounts);
						handled = true;
						break;
					case passwdq:
						addQuestion(tokens, QTYPE.passwordq, reader, questionCounts);
						handled = true;
						break;
					// A value of 0 or less is a script error in check mode, and finishBlocks then
					// falls back to the screen count.
					case pbarmax:
						if (tokens.length == 3 && tokens[1].getType() == 8) {
							pbarMax = BlockParser.toInt(tokens[2].getText());
							if (logger.isCheckMode() && pbarMax <= 0) {
								logger.scriptError("Invalid pBarMax parameter");
							}
							handled = true;
						}
						break;
					// Must come before any question, because questions are built with the mode in
					// force at their definition. A later line logs an error and is ignored. An
					// unknown value sets none and leaves the line unhandled.
					case postedit:
						if (tokens.length == 3) {
							if (!questionMap.isEmpty()) {
								logger.error("PostEdit: Parameter has to be set before defining Questions.");
								handled = true;
								break;
							}
							try {
								postEditMode = POSTEDIT.valueOf(tokens[2].getText().toLowerCase());
								handled = true;
							} catch (Exception e) {
								postEditMode = POSTEDIT.none;
							}
							if (handled) {
								if (postEditSet && logger.isCheckMode()) {
									logger.scriptError("PostEdit: Multiple, overriding definitions.");
								}
								postEditSet = true;
							}
						}
						break;
					// The line counts as handled only when addPreQuotaVar accepts the dotted name.
					case prequotavar:
						if (tokens.length == 2) {
							handled = addPreQuotaVar(tokens[1].getText(), currentQuotaGroup);
						}
						break;
					case printpdfmsg:
						printPdfMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					// Three forms: "<name> <type 8> <type 4>" defines a complete group, "<name>
					// begin" opens a group for the following quotavar lines, and "end" closes the
					// open group. Opening while another group is open logs an error and replaces
					// it.
					case quotagroup: {
						String groupName = "";
						if (tokens.length == 3 || tokens.length == 4) {
							groupName = tokens[1].getText();
							checkVarName(groupName);
						}
						if (tokens.length == 4) {
							if (tokens[2].getType() == 8 && tokens[3].getType() == 4) {
								QuotaGroup quotaGroup = new QuotaGroup(groupName, tokens[3].getText(), this);
								quotaGroupMap.put(groupName, quotaGroup);
								handled = true;
							}
							break;
						}
						if (tokens.length == 3) {
							if (tokens[1].getType() == 2 && tokens[2].getType() == 2
									&& tokens[2].getKeyword().equals("begin")) {
								if (currentQuotaGroup != null) {
									logger.error("Missing end of QuotaGroup " + currentQuotaGroup.getName());
								}
								QuotaGroup quotaGroup = new QuotaGroup(this, groupName);
								quotaGroupMap.put(groupName, quotaGroup);
								currentQuotaGroup = quotaGroup;
								handled = true;
							}
							break;
						}
						if (tokens.length == 2 && tokens[1].getType() == 2 && tokens[1].getKeyword().equals("end")) {
							handled = true;
							if (currentQuotaGroup == null) {
								logger.error("There is no QuotaGroup to 'end'");
							}
							currentQuotaGroup = null;
						}
						break;
					}
					// Lines shorter than four tokens are rejected, and exactly four tokens need a
					// type-4 last token. Every accepted quota variable is also joined to the open
					// quota group, if any. In check mode it must appear in the quota list read at
					// startup.
					case quotavar: {
						if (tokens.length <= 4 && (tokens.length != 4 || tokens[3].getType() != 4)) {
							break;
						}
						QuotaVar quotaVar = new QuotaVar(tokens, this);
						addVariable(quotaVar);
						quotaVarMap.put(quotaVar.getName(), quotaVar);
						handled = true;
						if (currentQuotaGroup != null) {
							currentQuotaGroup.addQuotaVar(quotaVar);
						}
						if (logger.isCheckMode()) {
							String varName = quotaVar.getName();
							checkVarName(varName);
							if (quotaMap.get(varName) == null) {
								logger.scriptError("QuotaVar " + varName
										+ " definded in script, but missing in quota list");
							}
						}
						break;
					}
					case quotawritecondition:
						if (tokens.length > 2) {
							quotaWriteCondition = new BoolExpr(Token.from(tokens, 1));
							handled = true;
						}
						break;
					case restrictvar: {
						if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8
								&& tokens[3].getType() == 4) {
							String varName = tokens[1].getText();
							checkVarName(varName);
							addVariable(new RestrictVar(varName, ((TokenGroup) tokens[3]).getTokens(), this));
							handled = true;
						}
						break;
					}
					case resumeactionblock:
						if (logger.isCheckMode() && resumeBlock != null) {
							logger.warning("resumeActionBlock defined multiple times");
						}
						resumeBlock = BlockParser.parseActionBlock(tokens, this);
						handled = resumeBlock != null;
						break;
					case saveip:
						ipRecorded = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case saveonback:
						saveOnBackFlag = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					// In check mode a screen name must not already be used by a variable, screen
					// or block.
					case screen: {
						if (tokens.length >= 4 && tokens[2].getType() == 8) {
							if (logger.isCheckMode()) {
								String screenName = tokens[1].getText();
								Object existing;
								if ((existing = getVariable(screenName)) == null) {
									existing = screenMap.get(screenName);
								}
								if (existing == null) {
									existing = blockMap.get(screenName);
								}
								if (existing != null) {
									logger.scriptError("An object named '" + screenName + "' already exists");
								}
							}
							String screenName = tokens[1].getText();
							checkVarName(screenName);
							// A screen definition is built with no host, noMissing false, 2 and an
							// unlimited count, and logger.createScreen turns it into the Screen.
							QuestionDefinition spec = new QuestionDefinition(screenName, QTYPE.screen, reader, this, null, false, 2,
									Integer.MAX_VALUE);
							Screen screen = logger.createScreen(screenName, spec, tokens, questionMap, this, access,
									this.host);
							// A screen left out by the whitelist is recorded in elementList only.
							// A kept screen goes into screenMap and also gets a wrapper
							// ScriptBlock of the same name in blockMap.
							if (whitelistElements != null && !whitelistElements.containsScreen(screenName)) {
								elementList.addScreen(screenName);
								logger.info("Screen " + screenName + " removed due to whitelist");
							} else {
								screenMap.put(screenName, screen);
								blockMap.put(screenName, new ScriptBlock(screenName, screen, this.surveyBase));
							}
							handled = true;
						}
						break;
					}
					// The line is split at the type-8 token into head and condition. The head is
					// setfilter alone, setfilter <name>, setfilter text <string>, or setfilter
					// <name> text <string>. The word "text" is matched case-insensitively, and the
					// name, the text or both may stay null.
					case setfilter: {
						List<Token[]> parts;
						Token[] head;
						if ((parts = Token.splitAt(tokens, 8)).size() == 2
								&& ((head = parts.get(0)).length == 1
										|| head.length == 2 && head[1].getType() == 2
										|| head.length == 3 && head[1].getType() == 2
												&& head[1].getText().equalsIgnoreCase("text") && head[2].getType() == 3
										|| head.length == 4 && head[1].getType() == 2 && head[2].getType() == 2
												&& head[2].getText().equalsIgnoreCase("text")
												&& head[3].getType() == 3)) {
							String filterName = null;
							String filterText = null;
							switch (head.length) {
							case 2:
								filterName = head[1].getText();
								break;
							case 3:
								filterText = head[2].getText();
								break;
							case 4:
								filterName = head[1].getText();
								filterText = head[3].getText();
								break;
							default:
								break;
							}
							// Pushed onto the head so endfilter and nested filters see the
							// innermost one first.
							filterStack.push(new FilterDef(filterName, filterText, parts.get(1)));
							handled = true;
						}
						break;
					}
					case setfilteronly:
						setFilterOnly = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					// The group must read (name, text). The variable must already exist and is
					// cast to TextVar. An unknown name only logs an error, and the line counts as
					// handled either way.
					case settext: {
						if (tokens.length == 2 && tokens[1].getType() == 4) {
							Token[] args;
							String varName = (args = ((TokenGroup) tokens[1]).getTokens())[0].getText();
							String text = args.length == 3 ? args[2].getText() : null;
							if (text != null && args[1].is(",")) {
								TextVar textVar;
								if ((textVar = (TextVar) getVariable(varName)) != null) {
									textVar.setStringValue(text);
								} else {
									logger.error("unknown text variable: " + varName);
								}
							}
							handled = true;
						}
						break;
					}
					case backbuttononfinish:
						backButtonOnFinish = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case showhelptext:
						showHelpText = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case showinterviewerhelptext:
						showInterviewerHelpText = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					case simpledatabaseconnection: {
						if (Token.matches(tokens, 2, 2, 8, 4)) {
							handled = true;
							String connectionName = tokens[1].getText();
							checkVarName(connectionName);
							if (simpleDatabaseConnections.get(connectionName) != null) {
								logger.error("SimpleDatabaseConnection " + connectionName + " already exists!");
								break;
							}
							SimpleDatabaseConnection connection = new SimpleDatabaseConnection(this, connectionName,
									((TokenGroup) tokens[3]).getTokens());
							simpleDatabaseConnections.put(connectionName, connection);
						}
						break;
					}
					case singlegridq:
						addQuestion(tokens, QTYPE.singlegridq, reader, questionCounts);
						handled = true;
						break;
					case singleq:
						addQuestion(tokens, QTYPE.singleq, reader, questionCounts);
						handled = true;
						break;
					case startactionblock:
						if (logger.isCheckMode() && startBlock != null) {
							logger.warning("startActionBlock defined multiple times");
						}
						startBlock = BlockParser.parseActionBlock(tokens, this);
						handled = startBlock != null;
						break;
					case surveyclosedmsg:
						surveyClosedMsg.setText(BlockParser.getValue(tokens, logger), this);
						handled = true;
						break;
					// A type-6 group gives the texts directly. A name instead must refer to an
					// already defined question, which is read as a LabelQuestion, and its label
					// texts are copied in label order.
					case textarray: {
						if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8) {
							String arrayName = tokens[1].getText();
							checkVarName(arrayName);
							if (getVariable(arrayName) != null) {
								logger.error("duplicate textArray: " + arrayName);
							}
							if (tokens[3].getType() == 6) {
								addVariable(new TextArray(arrayName, ((TokenGroup) tokens[3]).getTokens(), this));
								handled = true;
								break;
							}
							if (tokens[3].getType() == 2) {
								SurveyQuestion question;
								if ((question = questionMap.get(tokens[3].getText())) != null) {
									List<?> labels = ((LabelQuestion) question).getLabels().getList();
									TextElement[] texts = new TextElement[labels.size()];
									int i = 0;
									Iterator<?> iterator = labels.iterator();
									while (iterator.hasNext()) {
										texts[i] = ((Label) iterator.next()).getText();
										i++;
									}
									addVariable(new TextArray(arrayName, texts, this));
									handled = true;
									break;
								}
								if (logger.isCheckMode()) {
									logger.scriptError("Question " + tokens[3].getText() + " not found");
								}
							}
						}
						break;
					}
					// Accepted forms have two, four or five tokens. In the five-token form only
					// "saved" is accepted as the last word; any other word logs an error and
					// leaves saved false, and the line still counts as handled.
					case textelement: {
						String textName = null;
						String initialText = null;
						boolean saved = false;
						if (tokens.length == 2) {
							textName = tokens[1].getText();
							handled = true;
						} else if (tokens.length == 4 && tokens[2].getType() == 8 && tokens[3].getType() == 3) {
							textName = tokens[1].getText();
							initialText = tokens[3].getText();
							handled = true;
						} else if (tokens.length == 5 && tokens[2].getType() == 8 && tokens[3].getType() == 3
								&& tokens[4].getType() == 2) {
							textName = tokens[1].getText();
							initialText = tokens[3].getText();
							if (tokens[4].getText().equals("saved")) {
								saved = true;
							} else {
								logger.error("invalid keyword '" + tokens[4].getText() + "' in command " + token);
							}
							handled = true;
						}
						// Inside a CATI address section the name must be lowercase and gets the
						// "cati.address." prefix, otherwise the general name rule applies.
						if (handled) {
							if (isCatiAddressOpen()) {
								checkCatiVarName(textName);
								textName = catiAddressName(textName);
							} else {
								checkVarName(textName);
							}
							addVariable(new TextVar(textName, this, initialText, saved));
						}
						break;
					}
					case textq:
						addQuestion(tokens, QTYPE.textq, reader, questionCounts);
						handled = true;
						break;
					case timeoutactionblock:
						if (logger.isCheckMode() && timeoutBlock != null) {
							logger.warning("timeoutActionBlock defined multiple times");
						}
						timeoutBlock = BlockParser.parseActionBlock(tokens, this);
						handled = timeoutBlock != null;
						break;
					case untranslatable:
						if (tokens.length == 1) {
							markUntranslatable();
							handled = true;
						}
						break;
					case uploadq:
						addQuestion(tokens, QTYPE.uploadq, reader, questionCounts);
						handled = true;
						break;
					// A repeated name is reported only in check mode, and the new VarArray
					// replaces the earlier one in the map.
					case vararray: {
						if (tokens.length == 4 && tokens[1].getType() == 2 && tokens[2].getType() == 8
								&& tokens[3].getType() == 4) {
							String arrayName = tokens[1].getText();
							checkVarName(arrayName);
							if (logger.isCheckMode() && varArrayMap.get(arrayName) != null) {
								logger.scriptError("duplicate varArray: " + arrayName);
							}
							varArrayMap.put(arrayName, new VarArray(arrayName, ((TokenGroup) tokens[3]).getTokens(), this));
							handled = true;
						}
						break;
					}
					case writerescuedata:
						rescueDataEnabled = BlockParser.toBoolean(BlockParser.getValue(tokens, logger), logger);
						handled = true;
						break;
					// Accepted without any effect.
					case writetimestamp:
						handled = true;
						break;
					// Forms: writeviewingtime <type 8> <occurrence>, optionally followed by a
					// group of screen names.
					case writeviewingtime: {
						if (tokens.length != 3 && (tokens.length != 4 || tokens[3].getType() != 4)
								|| tokens[1].getType() != 8) {
							break;
						}
						// Viewing-time variables are made per screen in finishBlocks. The setting
						// is refused once any screen exists, and the line is still counted as
						// handled.
						if (screenMap.size() > 0) {
							logger.error("WriteViewingTime: Parameter has to be set before defining Screens or Blocks.");
							handled = true;
							break;
						}
						try {
							occurrence = OCCURENCE.valueOf(tokens[2].getText().toLowerCase());
							handled = true;
						} catch (Exception e) {
							occurrence = OCCURENCE.none;
						}
						// An unknown occurrence value becomes none and leaves the line unhandled.
						// Only a valid value with a fourth token switches to the limited screen
						// list.
						screenListLimited = false;
						if (handled && tokens.length == 4) {
							screenListLimited = true;
							Token[] screenTokens = ((TokenGroup) tokens[3]).getTokens();
							for (Token screenToken : screenTokens) {
								if (screenToken.getType() == 2) {
									if (screenList == null) {
										screenList = new LinkedList<>();
									}
									String screenName = screenToken.getText();
									if (!screenList.contains(screenName)) {
										screenList.add(screenName);
									} else {
										logger.error("WriteViewingTime: Duplicate token in screenlist ["
												+ screenToken.getText() + "]");
									}
								} else {
									logger.error("WriteViewingTime: Invalid token in screenlist ["
											+ screenToken.getText() + "]");
								}
							}
						}
						if (handled) {
							if (viewingTimeSet && logger.isCheckMode()) {
								logger.scriptError("WriteViewingTime: Multiple, overriding definitions.");
							}
							viewingTimeSet = true;
						}
						break;
					}
					default:
						break;
					}
					// Any case that did not set handled, including the default branch, ends up
					// here.
					if (!handled) {
						logger.error("Unknown command: " + token);
					}
				}
			}
			return;
		} catch (Exception e) {
			logger.error(e.toString());
			e.printStackTrace();
			return;
		}
	}

	/**
	 * finish blocks (and check them, if needed)
	 */
	public final void finishBlocks(RequestContext request, boolean multiMode) {
		// Runs once after construction; without main it only logs and returns, leaving everything
		// unlinked and no connections initialised. The steps depend on their order: the follow-up
		// block is appended before main is resolved, viewing-time variables are created before all
		// variables are prepared, and linking precedes the checks, the progress bar setup and the
		// init of mailboxes and connections.
		if (mainBlock == null) {
			logger.error("Block main not found");
			return;
		}
		if (followUpBlock != null) {
			mainBlock.appendBlock(followUpBlock);
		}
		mainBlock.resolve(null, true);
		blockMap.put(mainBlock.getName(), mainBlock);
		// Adds one exported NumVar per screen of main that isViewingTimeScreen accepts, named by
		// Ressources.durationVarName. They are added here so that the preparation loop below
		// includes them.
		for (String screenName : mainBlock.getScreens().keySet()) {
			if (isViewingTimeScreen(screenName)) {
				Question viewingTimeVar = new NumVar(Ressources.durationVarName(screenName), this);
				viewingTimeVar.setValue(new NumValue());
				viewingTimeVar.setExported(true);
				viewingTimeVar.setExportFormat(new ExportFormat(1, 15, "#.#"));
				addVariable(viewingTimeVar, true);
			}
		}
		// Rescue mode of StyleConfig forces rescue data on, whatever writerescuedata said.
		if (StyleConfig.isRescueMode()) {
			rescueDataEnabled = true;
		}
		// Every variable is prepared before texts, var arrays, main, the conditions and the hook
		// blocks are linked to this navigator.
		for (Question variable : variableMap.values()) {
			variable.prepare();
		}
		for (TextElement text : textVars) {
			text.link(this);
		}
		for (VarArray varArray : varArrayMap.values()) {
			varArray.resolve();
		}
		mainBlock.link(this);
		dataWriteCondition.link(this);
		quotaWriteCondition.link(this);
		dataSendCondition.link(this);
		if (changeLanguageBlock != null) {
			changeLanguageBlock.link(this);
		}
		if (startBlock != null) {
			startBlock.link(this);
		}
		if (cmplBlock != null) {
			cmplBlock.link(this);
		}
		if (timeoutBlock != null) {
			timeoutBlock.link(this);
		}
		if (resumeBlock != null) {
			resumeBlock.link(this);
		}
		if (globalBackBlock != null) {
			globalBackBlock.link(this);
		}
		if (globalContinueBlock != null) {
			globalContinueBlock.link(this);
		}
		if (globalInitBlock != null) {
			globalInitBlock.link(this);
		}
		if (globalPreAssertionBlock != null) {
			globalPreAssertionBlock.link(this);
		}
		if (finishForward != null) {
			finishForward.link(this);
		}
		if (logger.isCheckMode()) {
			if (dataWriteCondition == null) {
				logger.warning("dataWriteCondition missing in script");
			}
			if (quotaWriteCondition == null) {
				logger.warning("quotaWriteCondition missing in script");
			}
			// In check mode every block that needsReference must be reachable from main through
			// findBlock, otherwise a warning names it.
			for (ScriptBlock block : blockMap.values()) {
				if (block.needsReference() && mainBlock.findBlock(block.getName()) == null) {
					logger.warning(String.format("Block %s doesn't appear", block.getName()));
				}
			}
			// Check for correct FinishedScreen
			if (this.host instanceof QViewHost) {
				QViewHost view = (QViewHost) this.host;
				String finishedScreen = view.getFinishedScreen();
				if (!EmptyChecks.isEmpty(finishedScreen) && getScreen(finishedScreen) == null) {
					logger.scriptError("Missing FinishedScreen: " + finishedScreen);
				}
			}
			// Unknown names are reported and removed, so isViewingTimeScreen no longer matches
			// them.
			if (screenList != null) {
				List<String> unknownScreens = new LinkedList<>();
				for (String screenName : screenList) {
					if (mainBlock.findScreen(screenName) == null) {
						unknownScreens.add(screenName);
						logger.scriptError("WriteViewingTime: Unknown screen [" + screenName + "]");
					}
				}
				screenList.removeAll(unknownScreens);
			}
			if (!chapterStack.isEmpty()) {
				logger.scriptError("missing endchapter statement");
			}
			if (!filterStack.isEmpty()) {
				logger.scriptError("missing endfilter statement");
			}
			if (currentQuotaGroup != null) {
				logger.scriptError("Missing end of QuotaGroup " + currentQuotaGroup.getName());
			}
			String[] preloadVars;
			// Only entries from index 1 onward are checked as variable names, and a list with a
			// single entry is not checked at all.
			if ((preloadVars = surveyBase.getAccess(surveySettings).getPreloadVariables(getSurveyName())) != null
					&& preloadVars.length > 1) {
				for (int i = 1; i < preloadVars.length; i++) {
					if (getVariable(preloadVars[i]) == null) {
						logger.scriptError(String.format("%s [%s]", Ressources.messages.get("ERR_PRELOADVAR_MISS"),
								preloadVars[i]));
					}
				}
			}
			if (!EmptyChecks.isEmpty(infoMailbox) && !mailboxes.containsKey(infoMailbox)) {
				logger.scriptError("SendInfoMailbox doesn't exist");
			}
		}
		// Both checks return early outside check mode.
		checkQuestionCounts(questionCounts);
		checkExportMappings();
		for (String varName : jsonDataVars) {
			if (!variableMap.containsKey(varName)) {
				logger.warning(String.format("jsonDataLimit: Unknown variable [%s]", varName));
			}
		}
		// Example: with no pbarmax line and 12 screens in main, the bar maximum becomes 12.
		if (pbarMax <= 0) {
			progressBar.setMax(mainBlock.getScreenCount());
		} else {
			progressBar.setMax(pbarMax);
		}
		// With initquotainstantly, each quota value is fetched once here by calling getValue and
		// discarding the result.
		if (initQuotaInstantly) {
			for (QuotaVar quotaVar : quotaVarMap.values()) {
				quotaVar.getValue();
			}
		}
		for (Mailbox mailbox : mailboxes.values()) {
			mailbox.init();
		}
		for (DatabaseConnection database : databaseConnections.values()) {
			database.init();
		}
		for (SimpleDatabaseConnection simpleDatabase : simpleDatabaseConnections.values()) {
			simpleDatabase.init();
		}
	}

	/**
	 * An unset state (null) counts as closed.
	 */
	private boolean isCatiAddressOpen() {
		if (catiAddressActive != null && catiAddressActive) {
			return true;
		}
		return false;
	}

	/**
	 * The map holds a zero-count entry per accepted question, and main adds its occurrences. For
	 * example, a question never placed in any block warns "doesn't appear", and one placed in two
	 * screens is a script error for appearing 2 times.
	 */
	private void checkQuestionCounts(Map<String, QuestionUsage> counts) {
		if (!logger.isCheckMode()) {
			return;
		}
		mainBlock.countQuestions(counts);
		for (QuestionUsage usage : counts.values()) {
			if (usage.getCount() == 0) {
				logger.warning("Question " + usage.getName() + " doesn't appear");
				continue;
			}
			if (usage.getCount() > 1) {
				logger.scriptError("Question " + usage.getName() + " appears " + usage.getCount() + " times");
			}
		}
	}

	/**
	 * Starts a fresh case. URL parameters are applied first, so the start block already sees ext
	 * values. The break and revival counters are set to 0, questions, screens and main are reset,
	 * then main is started and initCase runs the start block. With prepareOnly the first screen is
	 * not rendered.
	 */
	public final void start(PrintWriter writer, UrlParams urlParams, DatabaseAccess access, RequestContext request,
			boolean prepareOnly) {
		if (mainBlock == null) {
			logger.writeError(writer, this, Ressources.messages.get("ERR_MISSING_MAINBLOCK"));
			return;
		}
		applyUrlParameters(urlParams);
		breakCountVar.setValue(new NumValue(0.0));
		revivalsVar.setValue(new NumValue(0.0));
		resetQuestions();
		mainBlock.reset();
		mainBlock.start();
		initCase(request, true, false);
		if (prepareOnly) {
			return;
		}
		mainBlock.render(writer, null, true, logger, access, request);
	}

	/**
	 * Builds one question of the given type from the following script lines. Duplicate-name checks
	 * against variables, screens and blocks run only in check mode. The definition takes the
	 * current defaultNoMissing, gridOpenNoMissing, maxCount and open chapters.
	 */
	private void addQuestion(Token[] tokens, QTYPE type, ScriptReader reader, Map<String, QuestionUsage> counts)
			throws IOException, TokenizerException {
		String questionName = BlockParser.getName(tokens, logger);
		if (logger.isCheckMode()) {
			logger.trace("Add Question " + questionName + "...");
			checkVarName(questionName);
			Object existing;
			if ((existing = getVariable(questionName)) == null) {
				existing = screenMap.get(questionName);
			}
			if (existing == null) {
				existing = blockMap.get(questionName);
			}
			if (existing != null) {
				logger.scriptError("An object named '" + questionName + "' already exists");
			}
		}
		QuestionDefinition spec = new QuestionDefinition(questionName, type, reader, this, host, defaultNoMissing, 1, maxCount);
		spec.setGridOpenNoMissing(gridOpenNoMissing);
		if (!chapterStack.isEmpty()) {
			spec.setTags(chapterStack);
		}
		// A question left out by the whitelist is recorded and returns before it is built, so it
		// never reaches questionMap or the usage counts.
		if (whitelistElements != null && !whitelistElements.containsQuestion(questionName)) {
			elementList.addQuestion(questionName);
			if (logger.isCheckMode()) {
				logger.warning("Question " + questionName + " removed due to whitelist");
			}
			return;
		}
		SurveyQuestion question = null;
		switch (type) {
		case multiq:
			question = new MultiQuestion(spec);
			break;
		case multigridq:
			question = new MultiGridQuestion(spec);
			break;
		case numq:
			question = new NumQuestion(spec);
			break;
		case openq:
			question = new OpenQuestion(spec);
			break;
		case passwordq:
			question = new PasswordQuestion(spec);
			break;
		case singleq:
			question = new SingleQuestion(spec);
			break;
		case singlegridq:
			question = new SingleGridQuestion(spec);
			break;
		case textq:
			question = new TextQuestion(spec);
			break;
		case uploadq:
			question = new UploadQuestion(spec);
			break;
		default:
			break;
		}
		// A second question with the same name logs an error and keeps the first one.
		if (question != null && question.getName() != null) {
			if (questionMap.containsKey(question.getName())) {
				logger.error("duplicate question name: " + questionName);
				return;
			}
			QuestionUsage usage = new QuestionUsage(question.getName());
			counts.put(question.getName(), usage);
			questionMap.put(question.getName(), question);
		}
	}

	public final LinkedList<TagEntry> getChapterStack() {
		return chapterStack;
	}

	/**
	 * Sets each named variable from its string value and silently skips unknown names. A value
	 * that matches missingValueOverride according to NumValue.is is then marked missing.
	 */
	public final void preload(Map<String, String> values) {
		for (String varName : values.keySet()) {
			Question variable;
			if ((variable = getVariable(varName)) != null) {
				variable.setStringValue(values.get(varName));
				NumValue value = variable.getValue();
				if (missingValueOverride != null && value.is(missingValueOverride)) {
					value.setMissing();
				}
			}
		}
	}

	public final OpenNumFormat getOpenNumFormat(String name) {
		return (OpenNumFormat) openNumFormats.get(name);
	}

	/**
	 * Looks up, in this order: a sort order by the full name, then main by the part before the
	 * first dot, then the question of that name asked with all dotted parts. For example,
	 * "q5.items" tries sortOrders, main for "q5", then question q5 with [q5, items]. An error is
	 * logged and null is returned when none matches.
	 */
	public final SortOrder getSortOrder(String name) {
		Token[] parts = Token.splitText(name, '.');
		SortOrder order;
		SurveyQuestion question;
		if ((order = (SortOrder) sortOrders.get(name)) == null
				&& (order = mainBlock.getSortOrder(parts[0].getText())) == null
				&& (question = questionMap.get(parts[0].getText())) != null) {
			order = question.getSortOrder(parts);
		}
		if (order == null) {
			logger.error("sortOrder " + parts[0].getText() + " not found");
		}
		return order;
	}

	private void resetQuestions() {
		for (SurveyQuestion question : questionMap.values()) {
			question.reset();
		}
		for (Screen screen : screenMap.values()) {
			screen.reset();
		}
	}

	public final boolean isDisableExitOnAssert() {
		return disableExitOnAssert;
	}

	public final boolean isBackButtonOnFinish() {
		return backButtonOnFinish;
	}

	public final boolean isIgnoreAssert() {
		return ignoreAssert;
	}

	public final boolean isFeedback() {
		return feedback;
	}

	public final boolean isEnableKeyboard() {
		return enableKeyboard;
	}

	public final boolean isIgnoreFilter() {
		return ignoreFilter;
	}

	public final void setIgnoreFilter(boolean ignoreFilter) {
		this.ignoreFilter = ignoreFilter;
	}

	public final boolean isIgnoreNoMissing() {
		return ignoreNoMissing;
	}

	/**
	 * Checks the configured mailbox, then the recipient, then subject and content together, and
	 * returns at the first failure with a MailResult carrying the matching message. A subject or a
	 * content alone is enough. A MailResult without a message means the mail was sent.
	 */
	public final MailResult sendInfoMail() {
		Mailbox mailbox;
		if ((mailbox = getInfoMailbox()) == null) {
			logError("Couldn't send infomail due to missing mailbox.");
			return new MailResult(Ressources.messages.get("ERR_INFOMAIL_NO_MAILBOX"));
		}
		Question recipientVar;
		String recipient = (recipientVar = getVariable("_infomailrecipient")) == null ? null : recipientVar.getText();
		if (EmptyChecks.isEmpty(recipient)) {
			logError("Couldn't send infomail due to missing recipient.");
			return new MailResult(Ressources.messages.get("ERR_INFOMAIL_NO_RECIPIENT"));
		}
		Question subjectVar;
		String subject = (subjectVar = getVariable("_infomailsubject")) == null ? null : subjectVar.getText();
		Question contentVar;
		String content = (contentVar = getVariable("_infomail")) == null ? null : contentVar.getText();
		if (EmptyChecks.isEmpty(subject) && EmptyChecks.isEmpty(content)) {
			logError("Couldn't send infomail due to missing subject AND content.");
			return new MailResult(Ressources.messages.get("ERR_INFOMAIL_NO_CONTENT"));
		}
		if (!mailbox.send(recipient, subject, content)) {
			logError("Couldn't send infomail due to a messaging exception.");
			return new MailResult(Ressources.messages.get("ERR_INFOMAIL_EXCEPTION"));
		}
		return new MailResult();
	}

	public final boolean isMarked() {
		return marked;
	}

	public final void setMarked(boolean marked) {
		this.marked = marked;
	}

	/**
	 * A null password leaves the stored value unchanged.
	 */
	public final void setIabPassword(String password) {
		if (password != null) {
			iabPasswordVar.setStringValue(password);
		}
	}

	/**
	 * Writes the variable include file in fixed sections: exported variables except those ending
	 * in ".duration", then those viewing times, then the questions in legacy or normal form, then
	 * the collected metadata and chapter lines. A given language is applied first, so texts come
	 * out in that language. Without a configured type LEGACY is used.
	 */
	public final void writeVarInc(VarIncSettings settings, LineBuffer lines, Colmap colmap, String language) {
		Ressources.VARINC_TYPE type = settings.getType() == null ? Ressources.VARINC_TYPE.LEGACY : settings.getType();
		if (language != null) {
			addLanguage(language);
		}
		if (settings.isWriteComments()) {
			lines.addLine("// " + Ressources.getSurveyHeader(getSurveyName()));
			lines.addLine("// " + Ressources.getVersionInfo());
			lines.addLine("// " + Ressources.getBuildInfo());
		}
		VarIncCollector collector = new VarIncCollector();
		lines.addLine("");
		lines.addLine("///////////////////////");
		lines.addLine("// EXPORTED VARS");
		lines.addLine("");
		List<Question> durations = new LinkedList<>();
		for (Question variable : variableMap.values()) {
			if (variable.isExport()) {
				if (variable.name.endsWith(".duration")) {
					durations.add(variable);
					continue;
				}
				collector.add(variable.writeVarInc(colmap, lines));
				lines.addLine("");
			}
		}
		lines.addLine("");
		lines.addLine("///////////////////////");
		lines.addLine("// VIEWING TIMES ");
		lines.addLine("");
		for (Question variable : durations) {
			collector.add(variable.writeVarInc(colmap, lines));
		}
		lines.addLine("");
		lines.addLine("///////////////////////");
		lines.addLine("// QUESTIONS");
		lines.addLine("");
		switch (type) {
		case LEGACY:
			collector.add(BlockParser.writeLegacyVarInc(settings, variableMap.values(), lines, colmap));
			break;
		case NORMAL:
			collector.add(BlockParser.writeVarInc(settings, lines, colmap, mainBlock));
			break;
		default:
			break;
		}
		lines.addLine("");
		lines.addLine("///////////////////////");
		lines.addLine("// METADATA");
		lines.addLine("");
		collector.writeTo(lines);
		chapterRoot.apply(collector.getEntries());
		lines.addAll(chapterRoot.getLines());
	}

	/**
	 * Renders each screen of main and gathers its texts. A render failure is only printed, and
	 * that screen's texts are still collected.
	 */
	public final File createPrintFile() {
		List texts = new LinkedList<>();
		for (Screen screen : mainBlock.getScreens().values()) {
			try {
				screen.render(false, SCREENRENDERREASON.other);
			} catch (Exception e) {
				e.printStackTrace();
			}
			texts.addAll(screen.getTexts());
		}
		return getResources().createPrintFile(this, getSurveyName(), texts);
	}

	/**
	 * False when no condition is set or it does not evaluate to true.
	 */
	public final boolean checkDataWriteCondition() {
		if (dataWriteCondition != null && dataWriteCondition.evaluate()) {
			return true;
		}
		return false;
	}

	public final double getFinished() {
		return finishVar.getValue().value;
	}

	public final void resetFinished() {
		finishVar.setValue(new NumValue(0.0));
	}

	public final void setFinished(double finished) {
		finishVar.setValue(new NumValue(finished));
	}

	public final int getBreakCount() {
		return (int) breakCountVar.getValue().value;
	}

	/**
	 * Adds one to the stored value; for example, 2 becomes 3.
	 */
	public final void incBreakCount() {
		breakCountVar.setValue(new NumValue(breakCountVar.getValue().value + 1.0));
	}

	public final void incRevivals() {
		revivalsVar.setValue(new NumValue(revivalsVar.getValue().value + 1.0));
	}

	/**
	 * Applies a language file to the named text elements. Only a non-empty language with a
	 * non-empty file is read, and rows without a space after a non-empty name, or with a name that
	 * matches no text element, are logged. The language is then appended to the list and to
	 * _languages even when no file was read, and the change-language block runs after every call.
	 */
	public final void addLanguage(String language) {
		LineBuffer lines;
		if (!EmptyChecks.isEmpty(language)
				&& (lines = getResources().getLanguageFile(getSurveyName(), language)) != null && !lines.isEmpty()) {
			NamedList texts = new NamedList();
			for (NamedItem text : textVars) {
				texts.add(text);
			}
			lines.rewind();
			while (lines.hasNext()) {
				String line;
				int separator;
				// each row holds "<name> <text>"
				if ((separator = (line = lines.next()).indexOf(' ')) > 0) {
					// For example, the row "title Welcome back" gives the key "title" and the text
					// "Welcome back".
					String key = line.substring(0, separator);
					String text = line.substring(separator + 1);
					TextElement element;
					if ((element = (TextElement) texts.get(key)) != null) {
						element.setText(text, this);
						element.link(this);
						continue;
					}
					log(LOGLEVEL.ERROR, String.format("Invalid row in [%s]: %s", language, line));
					continue;
				}
				log(LOGLEVEL.ERROR, String.format("Invalid row in [%s]: %s", language, line));
			}
		}
		appliedLanguages.add(language);
		String languages;
		// Example: with _languages holding "de", adding "en" stores "de en"; an empty list stores
		// just "en".
		if (!(languages = languagesVar.getText()).isEmpty()) {
			languages = languages.concat(" ");
		}
		languagesVar.setStringValue(languages + language);
		if (changeLanguageBlock != null) {
			changeLanguageBlock.execute();
		}
	}

	/**
	 * Rebuilds a saved case on this script. Questions, screens and main are reset first, then raw
	 * values, block states, question states, position, progress, screen order, URL parameters,
	 * follow-up data, languages, sort ids, visited flags, screen jumps, quota names and the marked
	 * flag are restored. The stored block and question names must exist in this script, since they
	 * are used without null checks.
	 */
	public final void restore(CaseData data, UrlParams urlParams) throws IOException, TokenizerException {
		resetQuestions();
		mainBlock.reset();
		for (DataEntity entity : data.getVariables()) {
			String varName = entity.getName();
			String value = entity.getValue();
			Question variable;
			if ((variable = getVariable(varName)) != null) {
				variable.setRawValue(value);
				// Group variables skip the missing-value override check.
				if (variable.getVarType() != Variable.VARTYPE.GROUP) {
					NumValue numValue = variable.getValue();
					if (missingValueOverride != null && numValue.is(missingValueOverride)) {
						numValue.setMissing();
					}
				}
			}
		}
		Iterator<DataEntity> blockStates = data.getBlockStates();
		while (blockStates.hasNext()) {
			DataEntity entity = blockStates.next();
			String blockName = entity.getName();
			String state = entity.getValue();
			mainBlock.findBlock(blockName).setState(state);
		}
		Iterator<DataEntity> questionStates = data.getQuestionStates();
		while (questionStates.hasNext()) {
			DataEntity entity = questionStates.next();
			String questionName = entity.getName();
			String state = entity.getValue();
			questionMap.get(questionName).restore(state, logger);
		}
		// The stored position is parsed into tokens and handed to main as a path.
		String position = data.getPosition();
		if (!EmptyChecks.isEmpty(position)) {
			Token[] path = Token.from(Token.parse(position), 0);
			mainBlock.restorePosition(path);
		}
		// Progress must be a single group holding one token; for example, "(7)" moves the bar to
		// 7. Any parse failure leaves the position unchanged.
		String progress = data.getProgress();
		Token[] progressTokens;
		Token[] inner;
		if (!EmptyChecks.isEmpty(progress)
				&& (progressTokens = new BoolFactory(progress, null).getTokens()).length == 1
				&& progressTokens[0].getType() == 4
				&& (inner = ((TokenGroup) progressTokens[0]).getTokens()).length == 1 && inner[0].getType() == 2) {
			try {
				progressBar.setPosition(Integer.parseInt(inner[0].getText()));
			} catch (Exception e) {
			}
		}
		String screenOrder = data.getScreenOrder();
		// The stored order is one group per screen, taken in main block order. Each entry is either
		// "(n)" or "(-n)", and a two-token entry is rebuilt with a leading minus. Assignment stops at
		// whichever runs out first, screens or entries. This is the format getScreenOrder writes.
		Token[] entries = new BoolFactory(screenOrder, null).getTokens();
		Iterator<Screen> screens = mainBlock.getScreens().values().iterator();
		for (int i = 0; screens.hasNext() && i <= entries.length - 1; i++) {
			String value = entries[i].getText();
			if (entries[i].getType() == 4) {
				Token[] parts;
				if ((parts = ((TokenGroup) entries[i]).getTokens()).length == 1 && parts[0].getType() == 2) {
					value = parts[0].getText();
				}
				if (parts.length == 2 && parts[0].getType() == 10 && parts[1].getType() == 2) {
					value = "-" + parts[1].getText();
				}
			}
			screens.next().setPosition(BlockParser.toInt(value));
		}
		// Only ext21 to ext30 are taken from the URL on restore, while the other ext values keep
		// their saved contents.
		if (urlParams != null) {
			for (int i = 21; i < 31; i++) {
				String paramName = "ext" + i;
				String value;
				Question variable;
				if ((value = urlParams.get(paramName)) != null && (variable = getVariable(paramName)) != null) {
					variable.setRawValue(value);
				}
			}
		}
		// Follow-up value and state are restored only when present, and they require followUpBlock
		// to exist.
		String followUpValue = data.getFollowUpValue();
		if (!EmptyChecks.isEmpty(followUpValue)) {
			followUpBlock.restoreValue(new NumValue(followUpValue).value);
		}
		String followUpState = data.getFollowUpState();
		if (!EmptyChecks.isEmpty(followUpState)) {
			followUpBlock.restoreState(followUpState);
		}
		// Each stored language is applied again, so the change-language block runs once per
		// language.
		for (String language : data.getLanguages()) {
			addLanguage(language);
		}
		for (String questionName : data.getQuestionSortIds().keySet()) {
			SurveyQuestion question;
			if ((question = getQuestion(questionName)) != null) {
				question.setSortId(data.getQuestionSortIds().get(questionName));
			}
		}
		for (String questionName : data.getVisitedQuestions()) {
			SurveyQuestion question;
			if ((question = getQuestion(questionName)) != null) {
				question.setVisited(true);
			}
		}
		for (String screenName : data.getScreenSortIds().keySet()) {
			Screen screen;
			if ((screen = getScreen(screenName)) != null) {
				screen.setSortId(data.getScreenSortIds().get(screenName));
			}
		}
		for (String screenName : data.getVisitedScreens()) {
			Screen screen;
			if ((screen = getScreen(screenName)) != null) {
				screen.setVisited(true);
			}
		}
		for (NextScreenJump jump : data.getScreenJumps()) {
			getScreen(jump.getScreen()).setNextScreen(jump.getTarget());
		}
		// Stored quota names are appended to the current list rather than replacing it.
		for (String quotaName : data.getQuotaNames()) {
			quotaNames.add(quotaName);
		}
		marked = data.isMarked();
	}

	/**
	 * Runs only when the quota write condition holds. Each matched quota name is also added to
	 * quotaNames on every call.
	 */
	public final void writeQuotas() {
		if (quotaWriteCondition.evaluate()) {
			// The set passes each matched quota name once to writeQuotas.
			Set<String> names = new HashSet<>();
			for (QuotaVar quotaVar : quotaVarMap.values()) {
				if (quotaVar.isMatched()) {
					addQuotaName(quotaVar.name);
					names.add(quotaVar.name);
				}
			}
			getResources().writeQuotas(getSurveyName(), names.toArray(new String[0]));
			return;
		}
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final char getDecimalSeparator() {
		return decimalSeparator;
	}

	public final void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public final char getGroupingSeparator() {
		return groupingSeparator;
	}

	public final void setGroupingSeparator(char groupingSeparator) {
		this.groupingSeparator = groupingSeparator;
	}

	public final String getSurveyName() {
		return surveyBase.getSurveyName();
	}

	public final ViewHost getHost() {
		return host;
	}

	/**
	 * Splitting on single spaces can produce empty pieces, which are dropped, so an empty variable
	 * yields an empty list.
	 */
	private List<String> getScreenHistory() {
		List<String> screens = new LinkedList<>();
		for (String screenName : screenHistoryVar.getValueString().split(" ")) {
			if (!EmptyChecks.isEmpty(screenName)) {
				screens.add(screenName);
			}
		}
		return screens;
	}

	private List<String> getScreenStack() {
		List<String> screens = new LinkedList<>();
		for (String screenName : screenStackVar.getValueString().split(" ")) {
			if (!EmptyChecks.isEmpty(screenName)) {
				screens.add(screenName);
			}
		}
		return screens;
	}

	/**
	 * Only backwards, error and proceed renders change the state. proceed and error append to the
	 * history and push onto the stack unless the screen is already on top. backwards appends to
	 * the history only. For example, with stack "s1 s2", proceeding to s2 leaves the stack as it
	 * is while the history gains another s2.
	 */
	public final void updateScreenHistory(Screen screen, SCREENRENDERREASON reason) {
		if (screen != null && reason.is(SCREENRENDERREASON.backwards, SCREENRENDERREASON.error,
				SCREENRENDERREASON.proceed)) {
			String screenName = screen.getName();
			List<String> history = getScreenHistory();
			List<String> stack = getScreenStack();
			if (reason.is(SCREENRENDERREASON.proceed, SCREENRENDERREASON.error)) {
				history.add(screenName);
				if (stack.isEmpty() || !stack.get(stack.size() - 1).equals(screenName)) {
					stack.add(screenName);
				}
			}
			if (reason == SCREENRENDERREASON.backwards) {
				history.add(screenName);
			}
			screenHistoryVar.setRawValue(String.join(" ", history));
			screenStackVar.setRawValue(String.join(" ", stack));
			return;
		}
	}

	/**
	 * Removes the top screen and reports true. On an empty stack nothing changes and false is
	 * returned.
	 */
	public final boolean popScreenStack() {
		boolean popped = false;
		List<String> stack;
		if (!(stack = getScreenStack()).isEmpty()) {
			stack.remove(stack.size() - 1);
			screenStackVar.setRawValue(String.join(" ", stack));
			popped = true;
		}
		return popped;
	}

	public final Map<String, QuotaVar> getQuotaVariables() {
		return quotaVarMap;
	}

	public final List<String> getLanguages() {
		return appliedLanguages;
	}

	public final HashMap<Integer, List<String>> getDatabaseTables() {
		return databaseTables;
	}

	/**
	 * The name must contain exactly one dot; for example, "region.north" gives the base name
	 * region and the part north, while "region" or "a.b.c" is refused. The pre-quota variable is
	 * created once per name and joined to the open group if not already present. A compute
	 * "cati.address.region" is then made sure of.
	 */
	private boolean addPreQuotaVar(String name, QuotaGroup group) {
		String[] parts;
		if ((parts = name.split("\\.")).length != 2) {
			return false;
		}
		String baseName = parts[0];
		PreQuotaVar preQuotaVar;
		if ((preQuotaVar = preQuotaVarMap.get(name)) == null) {
			preQuotaVar = new PreQuotaVar(baseName, parts[1], this);
			preQuotaVar.setExportFormat(null);
			addVariable(preQuotaVar, false);
			preQuotaVarMap.put(preQuotaVar.getName(), preQuotaVar);
		}
		if (group != null && !group.contains(preQuotaVar)) {
			group.addPreQuotaVar(preQuotaVar);
		}
		ensureCompute(catiAddressName(baseName));
		return true;
	}

	/**
	 * Returns true when a variable of that name exists, even one of another type, which only logs
	 * a type clash. Otherwise it creates a compute with the expression "0" that is neither stored
	 * nor exported, and returns false only if that creation throws.
	 */
	private boolean ensureCompute(String name) {
		Question existing;
		if ((existing = getVariable(name)) != null) {
			if (!(existing instanceof ComputeVar)) {
				logger.error(String.format("Type clash with CATI address base [%s]", name));
			}
			return true;
		}
		try {
			ComputeVar compute = new ComputeVar(name, null, TokenGroup.parse("0"), this, Variable.VARTYPE.COMPUTE);
			compute.setExportFormat(null);
			compute.setStored(false);
			compute.setExported(false);
			addVariable(compute, false);
			return true;
		} catch (Exception e) {
			logger.error(String.format("Couldn't create Compute [%s]", name));
			return false;
		}
	}

	/**
	 * Each database name seen for the first time gets the next index, starting at 1. The table
	 * goes into the list under databaseIndex, the most recently assigned index, at most once.
	 */
	private void addDatabaseTable(String database, String table) {
		if (!databaseNames.values().contains(database)) {
			databaseIndex++;
			databaseNames.put(databaseIndex, database);
			databaseTables.put(databaseIndex, new LinkedList<>());
		}
		List<String> tables;
		if (!(tables = databaseTables.get(databaseIndex)).contains(table)) {
			tables.add(table);
		}
	}

	public final String getDatabaseName(int index) {
		return databaseNames.get(index);
	}

	public final void addScreenJump(NextScreenJump jump) {
		screenJumps.add(jump);
	}

	/**
	 * Collects the jumps first and removes them afterwards, so the list is not changed while it is
	 * being iterated.
	 */
	public final void removeScreenJumps(String screenName) {
		Set<NextScreenJump> jumps = new HashSet<>();
		for (NextScreenJump jump : screenJumps) {
			if (jump.getScreen().equals(screenName)) {
				jumps.add(jump);
			}
		}
		screenJumps.removeAll(jumps);
	}

	public final LinkedList<NextScreenJump> getScreenJumps() {
		return screenJumps;
	}

	public final List<String> getQuotaNames() {
		return quotaNames;
	}

	public final String getCatiAddressBase() {
		return surveyBase.getCaseId();
	}

	/**
	 * All thirty ext variables are overwritten, and one missing from the URL is set to an empty
	 * string. uniquekey and idmode are applied only when present.
	 */
	public final void applyUrlParameters(UrlParams urlParams) {
		for (int i = 1; i < 31; i++) {
			String value = urlParams.get("ext" + i);
			Question variable;
			if ((variable = getVariable("ext" + i)) != null) {
				variable.setStringValue(value == null ? "" : value);
			}
		}
		String uniqueKey;
		if ((uniqueKey = urlParams.get("uniquekey")) != null) {
			getVariableChecked("_uniquekey").setStringValue(uniqueKey);
		}
		String idMode;
		if ((idMode = urlParams.get("idmode")) != null) {
			getVariableChecked("_idmode").setStringValue(idMode);
		}
	}

	public final void logError(String message) {
		log(LOGLEVEL.ERROR, message);
	}

	public final void log(LOGLEVEL level, String message) {
		getResources().log(level, this, message);
	}

	public final boolean isShowHelpText() {
		return showHelpText;
	}

	public final boolean isShowInterviewerHelpText() {
		return showInterviewerHelpText;
	}

	public final void runCmplBlock() {
		if (cmplBlock != null) {
			cmplBlock.execute();
		}
	}

	/**
	 * Loads preload data for the respondent id and applies it, then records request data. The
	 * resume block runs before the start block when both are requested.
	 */
	public final void initCase(RequestContext request, boolean runStart, boolean runResume) {
		StringVar respIdVar = (StringVar) getVariableChecked("_respid");
		Map<String, String> preloadData;
		if (!(preloadData = getPreloadAccess().getPreloadData(getSurveyName(), respIdVar.getText())).isEmpty()) {
			preload(preloadData);
		}
		if (request != null) {
			applyRequest(request);
		}
		if (runResume && resumeBlock != null) {
			resumeBlock.execute();
		}
		if (runStart && startBlock != null) {
			startBlock.execute();
		}
	}

	public final void runGlobalBackBlock() {
		if (globalBackBlock != null) {
			globalBackBlock.execute();
		}
	}

	public final void runGlobalContinueBlock() {
		if (globalContinueBlock != null) {
			globalContinueBlock.execute();
		}
	}

	public final void runGlobalInitBlock() {
		if (globalInitBlock != null) {
			globalInitBlock.execute();
		}
	}

	public final void runGlobalPreAssertionBlock() {
		if (globalPreAssertionBlock != null) {
			globalPreAssertionBlock.execute();
		}
	}

	public final String getFunctionName() {
		return functionName;
	}

	/**
	 * The text of the variable of that name (a textelement, for instance), or the given text if
	 * there is none.
	 */
	public final String getTextOrDefault(String name, String text) {
		Question variable = getVariable(name);
		return variable == null ? text : variable.getText();
	}

	/**
	 * Only questions that report data are listed, in definition order.
	 */
	public final LinkedList<DataEntity> getQuestionData() {
		LinkedList<DataEntity> entities = new LinkedList<>();
		for (SurveyQuestion question : questionMap.values()) {
			if (question.hasData()) {
				entities.add(new DataEntity(question.getName(), question.getData()));
			}
		}
		return entities;
	}

	/**
	 * Exact, case-sensitive match against the startup parameters; no parameters means false.
	 */
	public final boolean hasParam(String param) {
		if (params == null) {
			return false;
		}
		for (String value : params) {
			if (value.equals(param)) {
				return true;
			}
		}
		return false;
	}

	public final SurveyQuestion getQuestion(String name) {
		return questionMap.get(name);
	}

	public final Screen getScreen(String name) {
		return screenMap.get(name);
	}

	/**
	 * An unknown name logs an error and returns null. A known name that is an inactive CATI header
	 * logs a deprecation notice.
	 */
	public final Question getVariableChecked(String name) {
		Question variable;
		if ((variable = getVariable(name)) == null) {
			logger.error("unknown variable: " + name);
		} else {
			CATIHEADER header;
			if ((header = CATIHEADER.fromName(name)) != null && !header.isActive()) {
				logger.info(String.format("Use of variable is deprecated. [%s]", name));
			}
		}
		return variable;
	}

	public final Question getVariable(String name) {
		return variableMap.get(name);
	}

	public final String getElementName() {
		return elementName;
	}

	public final ElementList getWhitelist() {
		return whitelistElements;
	}

	/**
	 * Assigns export columns in variable definition order, starting at column 1. A variable
	 * without columns gets null and is skipped. A blacklisted variable is left out without
	 * advancing the column, so the next variable starts where it would have begun. The maximum
	 * column is the next free column plus 10; for example, if the last variable ends at column
	 * 120, the next free column is 121 and "__maxcol 131" is written.
	 */
	public final Colmap createColmap() {
		List<String> blacklisted = new LinkedList<>();
		Colmap colmap = new Colmap();
		int column = 1;
		for (Question variable : variableMap.values()) {
			ColumnAssignment assignment;
			if ((assignment = variable.assignColumns(column)) != null) {
				if (exportBlacklist != null && exportBlacklist.contains(variable.name)) {
					blacklisted.add(variable.name);
					continue;
				}
				colmap.add(assignment.line);
				column = assignment.nextColumn;
			}
		}
		colmap.add("__maxcol " + (column + 10));
		if (missingValueOverride != null) {
			colmap.add("__missing " + missingValueOverride);
		}
		colmap.add(Colmap.getBlacklist(blacklisted));
		return colmap;
	}

	/**
	 * Without all, only the tracked text elements are listed in their short form. With all, the
	 * optional header comes first, then the full form of every text element from screens and
	 * texts, skipping empty lines.
	 */
	public final LineBuffer getTextLines(boolean all) {
		if (!all) {
			LineBuffer lines = new LineBuffer();
			for (TextElement text : textVars) {
				String line = text.toLine(false);
				if (!EmptyChecks.isEmpty(line)) {
					lines.addLine(line);
				}
			}
			return lines;
		}
		LineBuffer lines = new LineBuffer();
		String header;
		if ((header = Ressources.getTextHeader()) != null) {
			lines.addLine(header);
		}
		for (TextElement text : getAllTextElements().values()) {
			String line = text.toLine(true);
			if (!EmptyChecks.isEmpty(line)) {
				lines.addLine(line);
			}
		}
		return lines;
	}

	public final QuotaGroup getQuotaGroup(String name) {
		return quotaGroupMap.get(name);
	}

	public final Map<String, QuotaGroup> getQuotaGroups() {
		return quotaGroupMap;
	}

	public final void addVariable(Question variable) {
		addVariable(variable, false);
	}

	/**
	 * A null variable or one without a name is ignored. A duplicate name logs an error and keeps
	 * the first one. The export name is registered before the variable is stored, and lastVariable
	 * changes only when the variable is accepted.
	 */
	public final void addVariable(Question variable, boolean exportName) {
		if (variable == null) {
			return;
		}
		String varName;
		if ((varName = variable.getName()) == null) {
			return;
		}
		if (variableMap.containsKey(varName)) {
			logger.error("duplicate variable: " + varName);
			return;
		}
		if (exportName) {
			addExportName(variable.getExportName());
		}
		variableMap.put(varName, variable);
		lastVariable = variable;
	}

	public final ProgressBar getProgressBar() {
		return progressBar;
	}

	public final String getProgressState() {
		return progressBar.getState();
	}

	/**
	 * Writes "(order) " per screen of main, for example "(3) (1) (2) " with a trailing space,
	 * which is the form restore reads back.
	 */
	public final String getScreenOrder() {
		StringBuilder builder = new StringBuilder();
		for (Screen screen : mainBlock.getScreens().values()) {
			builder.append("(");
			builder.append(screen.getOrder());
			builder.append(") ");
		}
		return builder.toString();
	}

	public final ForwardTarget getFinishForwardTarget() {
		ForwardTarget target = null;
		if (finishForward != null) {
			target = finishForward.getTarget();
		}
		return target;
	}

	public final void clearScreens() {
		for (Screen screen : mainBlock.getScreens().values()) {
			screen.clear();
		}
	}

	public final VarArray getVarArray(String name) {
		return varArrayMap.get(name);
	}

	public final String getRandomId() {
		Question randomIdVar;
		if ((randomIdVar = getVariable("_randomid")) == null) {
			return null;
		}
		return randomIdVar.getText();
	}

	public final void restartDuration() {
		durationVar.start();
	}

	public final void restartPostDuration() {
		postDurationVar.start();
	}

	/**
	 * The type depends on enableTextReplace as it stands at the call. A text without a name is
	 * returned but not tracked, so language files and text listings do not reach it.
	 */
	public final TextElement createTextVar(String name, String text) {
		TextElement element = enableTextReplace ? new TranslatableText(name, text, this) : new PlainText(name, text);
		if (!EmptyChecks.isEmpty(name)) {
			textVars.add(element);
		}
		return element;
	}

	/**
	 * Screen texts are entered first, so a screen text keeps its place when a tracked text has the
	 * same name.
	 */
	public final Map<String, TextElement> getAllTextElements() {
		Map<String, TextElement> texts = new LinkedHashMap<>();
		for (Screen screen : screenMap.values()) {
			for (TextElement text : screen.getTextElements()) {
				texts.put(text.name, text);
			}
		}
		for (TextElement text : textVars) {
			if (!texts.containsKey(text.name)) {
				texts.put(text.name, text);
			}
		}
		return texts;
	}

	public final RessourceAccess getResources() {
		return surveyBase.getResources();
	}

	public final RessourceAccess getPreloadAccess() {
		return surveyBase.getPreloadAccess();
	}

	public final boolean isCreateDefaultSortId() {
		return createDefaultSortId;
	}

	public final ActionBlock getActionBlock(String name) {
		return (ActionBlock) actionBlocks.get(name);
	}

	/**
	 * Unknown names return SCRIPT_ACTION.unknown instead of null.
	 */
	public static SCRIPT_ACTION getAction(String name) {
		SCRIPT_ACTION action;
		if ((action = actionNames.get(name)) == null) {
			return SCRIPT_ACTION.unknown;
		}
		return action;
	}

	public static SCRIPT_COMMAND getCommand(String name) {
		SCRIPT_COMMAND command;
		if ((command = commandNames.get(name)) == null) {
			return SCRIPT_COMMAND.unknown;
		}
		return command;
	}

	public final void setSessionId(String sessionId) {
		StringVar sessionIdVar;
		if ((sessionIdVar = (StringVar) getVariable("_jsessionid")) != null) {
			sessionIdVar.setStringValue(sessionId);
		}
	}

	public final Set<String> getJsonDataVars() {
		return jsonDataVars;
	}

	/**
	 * Walks back from the last history entry and returns the first entry that differs from it; for
	 * example, history "a b c c" gives b. Null when there are fewer than two entries or all
	 * entries equal the last one.
	 */
	public final String getPreviousScreen() {
		List<String> history;
		int size;
		if ((size = (history = getScreenHistory()).size()) <= 1) {
			return null;
		}
		String current = history.get(size - 1);
		for (int i = 2; i <= size; i++) {
			String previous = history.get(size - i);
			if (!current.equals(previous)) {
				return previous;
			}
		}
		return null;
	}

	public final LinkedList<FilterDef> getFilterStack() {
		return filterStack;
	}

	public final CatiSysVariables getCatiSysVariables() {
		return catiSysVariables;
	}

	public final int getCompletedExitCode() {
		return completedExitCode;
	}

	public final ElementList getElementList() {
		return elementList;
	}

	public final void runTimeoutBlock() {
		if (timeoutBlock != null) {
			timeoutBlock.execute();
		}
	}

	public final void setCurrentScreen(String screenName) {
		StringVar currentScreenVar = (StringVar) getVariable("_currentScreen");
		if (!EmptyChecks.isEmpty(screenName) && currentScreenVar != null) {
			currentScreenVar.setStringValue(screenName);
			return;
		}
	}

	/**
	 * The IP is stored only when saveip is on. A user agent fills _useragent and also sets
	 * _browser and _os from the BROWSER and OS classifications.
	 */
	public final void applyRequest(RequestContext request) {
		if (request == null) {
			return;
		}
		String ip = request.getRemoteAddress();
		StringVar ipVar = (StringVar) getVariable("_ip");
		if (ipRecorded && ipVar != null && ip != null) {
			ipVar.setStringValue(ip);
		}
		String userAgent = request.getUserAgent();
		StringVar userAgentVar;
		if ((userAgentVar = (StringVar) getVariable("_useragent")) != null && userAgent != null) {
			userAgentVar.setStringValue(userAgent);
			NumVar browserVar;
			if ((browserVar = (NumVar) getVariable("_browser")) != null) {
				browserVar.setValue(new NumValue(BROWSER.getInstance(userAgent).getValue()));
			}
			NumVar osVar;
			if ((osVar = (NumVar) getVariable("_os")) != null) {
				osVar.setValue(new NumValue(OS.getInstance(userAgent).getValue()));
			}
		}
	}

	/**
	 * With occurrence none no screen qualifies. Without a screen list every screen does, and with
	 * a list only the listed ones do.
	 */
	public final boolean isViewingTimeScreen(String screenName) {
		if (occurrence == OCCURENCE.none) {
			return false;
		}
		if (!screenListLimited) {
			return true;
		}
		if (screenList == null) {
			return false;
		}
		return screenList.contains(screenName);
	}

	public final OCCURENCE getOccurrence() {
		return occurrence;
	}

	public final POSTEDIT getPostEditMode() {
		return postEditMode;
	}

	public final boolean isPostProcessing() {
		return postProcessing;
	}

	/**
	 * When switching on, the stored duration is read before start and written back afterwards, so
	 * time already recorded is kept.
	 */
	public final void setPostProcessing(boolean postProcessing) {
		this.postProcessing = postProcessing;
		if (postProcessing) {
			String value = postDurationVar.getValueString();
			postDurationVar.start();
			postDurationVar.setRawValue(value);
		}
	}

	public final HELPTEXT_POSITION getHelpTextPosition() {
		return helpTextPosition;
	}

	public final boolean isClearScreenOnBack() {
		return clearScreenOnBack;
	}

	public final boolean isSaveOnBack() {
		return saveOnBackFlag;
	}

	public final String getCurrentScreen() {
		StringVar currentScreenVar = (StringVar) getVariable("_currentScreen");
		return currentScreenVar.getText();
	}

	/** the screen to show again instead of going on: the current one once the case is finished, else null */
	public final String getCurrentScreenValue() {
		return getFinished() != 0.0 ? getCurrentScreen() : null;
	}

	/**
	 * The interview goes on from the screen, as the current one: the screen stack is cut back to its first entry of
	 * the screen (or the screen is pushed when the stack holds none).
	 */
	public final void setStartScreen(String screenName) {
		List<String> stack = getScreenStack();
		// Example: with stack "a b c d", setStartScreen("b") stores "a b", while an unlisted
		// screen x stores "a b c d x".
		int index = stack.indexOf(screenName);
		if (index < 0) {
			stack.add(screenName);
		}
		screenStackVar.setRawValue(String.join(" ", index < 0 ? stack : stack.subList(0, index + 1)));
		setCurrentScreen(screenName);
	}

	public final List<String> getRemovedEntries() {
		return removedEntries;
	}

	public final ChangeSet getChangeTracker() {
		return changeTracker;
	}

	public final void setViewOnly() {
		viewOnly = true;
	}

	/** whether the case is only shown (startreadonly): answers are neither read nor stored */
	public final boolean isViewOnly() {
		return viewOnly;
	}

	/**
	 * Joins the parameters with single spaces, for example "-a -b"; no parameters gives an empty
	 * string.
	 */
	public final String getParamString() {
		if (params == null) {
			return "";
		}
		String result = "";
		for (int i = 0; i < params.length; i++) {
			result = result.concat(params[i]);
			if (i + 1 < params.length) {
				result = result.concat(" ");
			}
		}
		return result;
	}

	/**
	 * Only variables that exist are updated.
	 */
	public final void updateFinishStamp() {
		TimeVar finishTimeVar;
		if ((finishTimeVar = (TimeVar) getVariable("_finishtime")) != null) {
			finishTimeVar.update();
		}
		DateVar finishDateVar;
		if ((finishDateVar = (DateVar) getVariable("_finishdate")) != null) {
			finishDateVar.update();
		}
	}

	/**
	 * Checked only in check mode. The trimmed name must start with a letter and continue with
	 * letters, digits or underscores in any case; for example, "Q_1" passes while "1q" and "q-1"
	 * are script errors.
	 */
	public final void checkVarName(String name) {
		if (logger.isCheckMode() && name != null) {
			if (!name.trim().matches("(?i)[a-z][a-z0-9_]*")) {
				logger.scriptError(String.format("%s [%s]", Ressources.messages.get("ERR_INVALID_VARNAME"), name));
			}
			return;
		}
	}

	/**
	 * Prefix used for every name defined inside a CATI address section.
	 */
	private static String catiAddressName(String name) {
		return "cati.address." + name;
	}

	/**
	 * Like checkVarName but lowercase only; for example, "age" passes and "Age" is a script error.
	 */
	private void checkCatiVarName(String name) {
		if (logger.isCheckMode() && name != null) {
			if (!name.trim().matches("[a-z][a-z0-9_]*")) {
				logger.scriptError(String.format("%s [%s]", Ressources.messages.get("ERR_INVALID_VARNAME"), name));
			}
			return;
		}
	}

	/**
	 * The blacklist is checked with the lowercased name, so "Select" and "select" are treated
	 * alike.
	 */
	private void checkBlacklisted(String name) {
		if (SurveyServer.blacklist.contains(name.toLowerCase())) {
			logger.scriptError(String.format("%s [%s]", Ressources.messages.get("ERR_BLACKLISTED_VARNAME"), name));
		}
	}

	/**
	 * Unknown names log an error through getVariableChecked and are skipped.
	 */
	public final void setVariables(Map<String, String> values) {
		for (String varName : values.keySet()) {
			Variable variable;
			if ((variable = getVariableChecked(varName)) != null) {
				variable.setRawValue(values.get(varName));
			}
		}
	}

	/**
	 * marks the last defined variable for export
	 */
	private void markExport() {
		if (lastVariable == null) {
			logger.error("export: no variable defined");
			return;
		}
		// COMPUTE, GROUP and QARRAY pass straight on. A TEXTELEMENT is also flagged as stored
		// through its TextVar cast. Any other type logs an error and is left unchanged. Accepted
		// variables get their default format and are then exported, stored and registered under
		// their export name.
		switch (lastVariable.varType) {
		case COMPUTE:
		case GROUP:
		case QARRAY:
			break;
		case TEXTELEMENT:
			((TextVar) lastVariable).setStored(true);
			break;
		default:
			logger.error("export not allowed at variable " + lastVariable.getName());
			return;
		}
		lastVariable.setExportFormat(lastVariable.getDefaultFormat());
		lastVariable.setExported(true);
		lastVariable.setStored(true);
		addExportName(lastVariable.getExportName());
	}

	/**
	 * Unlike export, QARRAY is not accepted here.
	 */
	private void markUntranslatable() {
		if (lastVariable == null) {
			logger.error("untranslatable: no variable defined");
			return;
		}
		switch (lastVariable.varType) {
		case COMPUTE:
		case GROUP:
		case TEXTELEMENT:
			lastVariable.setTranslatable(false);
			return;
		default:
			logger.error("untranslatable not allowed at variable " + lastVariable.getName());
			return;
		}
	}

	/**
	 * Allowed for COMPUTE, GROUP, QARRAY and TEXTELEMENT. warnOverride sees the previous value
	 * before it is replaced. The value is stored even when it does not parse as a JSON object,
	 * which is only logged at info level.
	 */
	private void setJson(Token[] tokens) {
		if (lastVariable == null) {
			logger.error("json: no variable defined");
			return;
		}
		switch (lastVariable.varType) {
		case COMPUTE:
		case GROUP:
		case QARRAY:
		case TEXTELEMENT: {
			QuestionDefinition.warnOverride(logger, "json", lastVariable.getJson());
			String json = BlockParser.getValue(tokens, logger);
			lastVariable.setJson(json);
			try {
				EmptyChecks.fromJson(json, Map.class);
				return;
			} catch (Exception e) {
				logger.info("Invalid Json content: " + json);
				return;
			}
		}
		default:
			logger.error("json not allowed at variable " + lastVariable.getName());
			return;
		}
	}

	/**
	 * Allowed for COMPUTE, GROUP, QARRAY and TEXTELEMENT; warnOverride sees the previous text
	 * first.
	 */
	private void setExportText(Token[] tokens) {
		if (lastVariable == null) {
			logger.error("ExportText: no variable defined");
			return;
		}
		switch (lastVariable.varType) {
		case COMPUTE:
		case GROUP:
		case QARRAY:
		case TEXTELEMENT:
			QuestionDefinition.warnOverride(logger, "exporttext", lastVariable.getExportText());
			lastVariable.setExportText(BlockParser.getValue(tokens, logger));
			return;
		default:
			logger.error("exporttext not allowed at variable " + lastVariable.getName());
			return;
		}
	}

	/**
	 * Allowed for COMPUTE, GROUP, QARRAY and TEXTELEMENT; warnOverride sees the previous title
	 * first.
	 */
	private void setExportTitle(Token[] tokens) {
		if (lastVariable == null) {
			logger.error("ExportTitle: no variable defined");
			return;
		}
		switch (lastVariable.varType) {
		case COMPUTE:
		case GROUP:
		case QARRAY:
		case TEXTELEMENT:
			QuestionDefinition.warnOverride(logger, "exporttitle", lastVariable.getExportTitle());
			lastVariable.setExportTitle(BlockParser.getValue(tokens, logger));
			return;
		default:
			logger.error("exporttitle not allowed at variable " + lastVariable.getName());
			return;
		}
	}

	public final String getNoValueLabel() {
		return noValueLabel;
	}

	public final boolean isTranslationFlag() {
		return translationFlag;
	}

	public final void setTranslationFlag(boolean flag) {
		translationFlag = flag;
	}

	public final boolean isDataFlag() {
		return dataFlag;
	}

	public final void setDataFlag(boolean flag) {
		dataFlag = flag;
	}

	/**
	 * Each question writes its own entries into the shared data map, in definition order.
	 */
	public final JDataObject getJsonData() {
		JDataObject data = new JDataObject();
		for (SurveyQuestion question : questionMap.values()) {
			question.writeJson(data.getData());
		}
		return data;
	}

	/**
	 * One entity per variable, holding its name and current value string, in definition order.
	 */
	public final List<DataEntity> getDataEntities() {
		List<DataEntity> entities = new LinkedList<>();
		for (Question variable : variableMap.values()) {
			DataEntity entity = new DataEntity();
			entity.setName(variable.getName());
			entity.setValue(variable.getValueString());
			entities.add(entity);
		}
		return entities;
	}

	public final ScriptLog getLogger() {
		return logger;
	}

	public final LinkedHashMap<String, SurveyQuestion> getQuestions() {
		return questionMap;
	}

	public final LinkedHashMap<String, Screen> getScreens() {
		return screenMap;
	}

	public final Collection<Question> getVariables() {
		return variableMap.values();
	}

	public final GRIDERRORTYPE getGridErrorType() {
		return gridErrorType;
	}

	public final int getAutoSubmitDelay() {
		return autoSubmitDelay;
	}

	public final int getMaxAnswers() {
		return maxAnswers;
	}

	public final int getMinNumAnswers() {
		return minNumAnswers;
	}

	public final String getMissingLabel() {
		return missingLabel;
	}

	public final String getItemMissingLabel() {
		return itemMissingLabel;
	}

	public final TextElement getBrowserMsg() {
		return browserMsg;
	}

	public final TextElement getSingleMsg() {
		return singleMsg;
	}

	public final TextElement getIdClosedMsg() {
		return idClosedMsg;
	}

	public final TextElement getCaseInUseMsg() {
		return caseInUseMsg;
	}

	public final TextElement getDemoVersionMsg() {
		return demoVersionMsg;
	}

	public final TextElement getInvalidIdMsg() {
		return invalidIdMsg;
	}

	public final TextElement getWrongInterviewerMsg() {
		return wrongInterviewerMsg;
	}

	public final TextElement getInvalidStateMsg() {
		return invalidStateMsg;
	}

	public final TextElement getInvalidNavMsg() {
		return invalidNavMsg;
	}

	public final TextElement getMixedModeMsg() {
		return mixedModeMsg;
	}

	public final TextElement getBadPasswordMsg() {
		return badPasswordMsg;
	}

	public final TextElement getEnterPasswordMsg() {
		return enterPasswordMsg;
	}

	public final TextElement getEnterPasswordButton() {
		return enterPasswordButton;
	}

	public final TextElement getSurveyClosedMsg() {
		return surveyClosedMsg;
	}

	public final TextElement getPrintPdfMsg() {
		return printPdfMsg;
	}

	public final DatabaseConnection getDatabaseConnection(String name) {
		return databaseConnections.get(name);
	}

	public final Mailbox getMailbox(String name) {
		return mailboxes.get(name);
	}

	/** writes a row of its variables into the table of each databaseconnection */
	public final void writeDatabases() {
		for (DatabaseConnection connection : databaseConnections.values()) {
			connection.write();
		}
	}

	public final SimpleDatabaseConnection getSimpleDatabaseConnection(String name) {
		return simpleDatabaseConnections.get(name);
	}

	public final boolean isCreateLabelOpenValidation() {
		return createLabelOpenValidation;
	}

	public final String getCompleteAnswerLabel() {
		return completeAnswerLabel;
	}

	/**
	 * Digits come in the order min and max before the comma, then min and max after it. Checks
	 * stop at the first failure. For example, minBefore 0 is an error, and maxBefore 10 with
	 * maxAfter 6 exceeds 15 digits in total.
	 */
	private void checkOpenNumFormat(String name, int[] digits, double min, double max) {
		int minBefore = digits[0];
		int maxBefore = digits[1];
		int minAfter = digits[2];
		int maxAfter = digits[3];
		if (minBefore <= 0) {
			logger.scriptError(String.format("[%s] OpenNumFormat needs at least one digit before comma.", name));
			return;
		}
		if (maxBefore + maxAfter > 15) {
			logger.scriptError(String.format("[%s] Max digits in total mustn't be bigger than 15.", name));
			return;
		}
		if (minBefore > maxBefore) {
			logger.scriptError(String.format(
					"[%s] Min digits before comma mustn't be bigger than max digits before comma.", name));
			return;
		}
		if (minAfter > maxAfter) {
			logger.scriptError(String.format(
					"[%s] Min digits after comma mustn't be bigger than max digits after comma.", name));
			return;
		}
		if (min > max) {
			logger.scriptError(String.format("[%s] Min value mustn't be bigger than max value.", name));
			return;
		}
		// The larger absolute bound must have exactly maxBefore integer digits; for example, min
		// -50 and max 999.5 give 999, so maxBefore must be 3.
		double maxAbs = Math.abs(min) > Math.abs(max) ? Math.abs(min) : Math.abs(max);
		if (maxBefore != ("" + (int) maxAbs).length()) {
			logger.warning(String.format("[%s] max #digits before comma (%d) doesn't fit to possible input (%f)", name,
					maxBefore, maxAbs));
			return;
		}
		double minAbs = Math.abs(min) < Math.abs(max) ? Math.abs(min) : Math.abs(max);
		// With bounds of opposite sign, minBefore may not exceed the digits of the smaller
		// absolute bound; for example, -50 and 999.5 allow at most 2. With the same sign it must
		// match exactly; for example, 10 and 99 need exactly 2. "%.0f" rounds, so 9.6 counts as
		// two digits.
		if (min < 0.0 ^ max < 0.0) {
			if (minBefore > String.format("%.0f", minAbs).length()) {
				logger.warning(String.format("[%s] min #digits before comma (%d) doesn't fit to possible input (%f)",
						name, minBefore, minAbs));
				return;
			}
		} else if (minBefore != String.format("%.0f", minAbs).length()) {
			logger.warning(String.format("[%s] min #digits before comma (%d) doesn't fit to possible input (%f)", name,
					minBefore, minAbs));
			return;
		}
	}

	public final boolean isRescueDataEnabled() {
		return rescueDataEnabled;
	}

	public final Integer getNumber() {
		return number;
	}

	public final void setNumber(Integer number) {
		this.number = number;
	}

	public final boolean isSetFilterOnly() {
		return setFilterOnly;
	}

	public final boolean isAutoChangePbar() {
		return autoChangePbar;
	}

	public final boolean isClearOnFilter() {
		return clearOnFilter;
	}

	/**
	 * Returns null when no infomailbox name is set or the name is not defined as a mailbox.
	 */
	public final Mailbox getInfoMailbox() {
		if (EmptyChecks.isEmpty(infoMailbox)) {
			return null;
		}
		return mailboxes.get(infoMailbox);
	}

	public final SurveySettings getSurveySettings() {
		return surveySettings;
	}

	/**
	 * Both names must be non-empty. The target is always checked against the blacklist, and its
	 * spelling only in check mode, where umlauts, ß and dots are allowed. The first mapping for a
	 * source is kept, and a later one is a script error in check mode.
	 */
	private void addExportMapping(String source, String target) {
		if (!EmptyChecks.isEmpty(source) && !EmptyChecks.isEmpty(target)) {
			checkBlacklisted(target);
			if (logger.isCheckMode() && target != null
					&& !target.trim().matches("(?i)[a-z][a-z0-9\u00e4\u00f6\u00fc\u00df_\\.]*")) {
				logger.scriptError(String.format("%s [%s]", Ressources.messages.get("ERR_INVALID_VARNAME"), target));
			}
			if (exportMapping.containsKey(source)) {
				if (logger.isCheckMode()) {
					logger.scriptError(String.format("%s [%s]",
							Ressources.messages.get("ERR_OVERRIDING_EXPORT_MAPPING"), source));
				}
				return;
			}
			exportMapping.put(source, target);
			return;
		}
	}

	/**
	 * Empty names are ignored, and a repeated name logs an error and is not added again.
	 */
	public final void addExportName(String name) {
		if (EmptyChecks.isEmpty(name)) {
			return;
		}
		if (exportNames.contains(name)) {
			logger.error(String.format("%s [%s]", Ressources.messages.get("ERR_OVERRIDING_EXPORT_NAMES"), name));
			return;
		}
		exportNames.add(name);
	}

	/**
	 * Runs only in check mode. Export names without a mapping are taken as used targets first.
	 * Each mapping then needs a known source, and its target must not equal a used name or an
	 * earlier target. For example, with export names a and b, the mapping a->b is an error, while
	 * a->c is accepted.
	 */
	private void checkExportMappings() {
		if (!logger.isCheckMode()) {
			return;
		}
		Set<String> targets = new HashSet<>();
		for (String name : exportNames) {
			if (!exportMapping.containsKey(name)) {
				checkBlacklisted(name);
				targets.add(name);
			}
		}
		for (String source : exportMapping.keySet()) {
			String target = exportMapping.get(source);
			if (!exportNames.contains(source)) {
				logger.warning(String.format("%s [%s -> %s]", Ressources.messages.get("ERR_EXPMAP_SRC_MISSING"), source,
						target));
				continue;
			}
			if (!targets.contains(target)) {
				checkBlacklisted(target);
				targets.add(target);
				continue;
			}
			logger.scriptError(String.format("%s [%s -> %s]", Ressources.messages.get("ERR_EXPMAP_TARGET_EXISTING"),
					source, target));
		}
	}

	public final Map<String, String> getExportMapping() {
		return exportMapping;
	}

	public final String mapExportName(String name) {
		if (!exportMapping.containsKey(name)) {
			return name;
		}
		return exportMapping.get(name);
	}

	public final void addQuotaName(String name) {
		quotaNames.add(name);
	}

	/**
	 * Removes only the first occurrence of the name.
	 */
	public final void removeQuotaName(String name) {
		quotaNames.remove(name);
	}
}
