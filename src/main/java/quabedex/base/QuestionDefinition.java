package quabedex.base;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.enums.TEXTFIELD;
import quabedex.base.json.model.Datalist;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenGroup;
import quabedex.base.tokenizer.TokenizerException;

/**
 * definition of a screen or question. A question is an input items specified by its QuestionType (<b>qtype</b>)
 * (Open Question, GridQuestion, ...)
 * 
 *
 */
public final class QuestionDefinition {
	/** logger */
	private MessageSink reporter;
	/** qtype */
	private QTYPE questionType;
	/** navigator context */
	private Navigator context;
	/** related section */
	private SectionInfo section;
	/** assertion counter */
	private int assertCount = 1;
	/** name of the screen/question */
	private String name;
	/** survey name */
	private String surveyName;
	/** sort id */
	private String sortId;
	/** sort order */
	private String sortOrder;
	/** export text */
	private TextFieldDef exportText;
	/** export title */
	private TextFieldDef exportTitle;
	/** html text */
	private String text;
	/** html title */
	private String title;
	/** display text */
	private String screenText;
	/** NumFormat definition of an open question */
	private NumFormat openNumFormat;
	/** filter definition */
	private FilterBlock filter;
	/** list of assertions defined for this screen/question */
	private LinkedList<AssertionBlock> assertions;
	/** list of gridlabels defined (could be multiple for this screen/question */
	private LinkedList<ScriptBlock> gridLabels;
	/** internal: main script block containing all labels */
	private ScriptBlock labels;
	/** internal: additional script block containing labels */
	private ScriptBlock addLabels;
	/** internal: insertlabels sections by start label value */
	private Map<Integer, ScriptBlock> insertLabels;
	/** internal: repeat label column defined for GridQuestions */
	private int labelRepeat;
	/** internal: index count for screen/questions */
	private int index;
	/** internal: index count for gridlabels */
	private int gridLabelCounter;
	/** value of the oversizeArray statement */
	private int oversizeArray;
	/** maximum upload size, 256 if not set */
	private Integer maxFileSize;
	/** list of allowed file extensions */
	private List<String> extensions;
	/** file violation text */
	private String fileViolation;
	/** internal: if set this question must be answered at least with a non-missing code */
	private boolean nomissing;
	/** internal: done flag */
	private boolean done;
	/** internal screens/questions: set to true if random listboxes wanted */
	private boolean random;
	/** internal grids: set to true for bipolar listboxes */
	private boolean bipolar;
	/** internal grids: set to true to display transposed */
	private boolean transpose;
	/** internal: if true display all invalid selections as error highlighted */
	private boolean showAllErrors;
	/** internal: sets to true to anchor groups */
	private boolean repeatGridAnchor;
	/** internal: true to make postedit available */
	private boolean postEditable;
	/** restriction filter */
	private FilterBlock restrict;
	/** restriction filter for gridlabels */
	private Token[] gridLabelRestrict;
	/** main source buffer */
	private HtmlBuffer src1;
	/** secondary source buffer */
	private HtmlBuffer src2;
	/** third source buffer */
	private HtmlBuffer src3;
	/** fourth source buffer */
	private HtmlBuffer src4;
	/** name of pre handler */
	private String preFunction;
	/** name of proceed handler */
	private String proceedFunction;
	/** label for export */
	private String label;
	/** shared labels from block to another */
	private String sharedLabels;
	/** maximum number of repetitive labels. */
	private int showMaxLabels;
	/** Html text to be displayed before labels */
	private String htmlPreLabels;
	/** Html text to be displayed after labels */
	private String htmlPostLabels;
	/** HTML pre text of the question */
	private String htmlPreText;
	/** HTML post text of the question */
	private String htmlPostText;
	// internal: css snippet for question
	private String css;
	// internal: javascript snippet for question
	private String javascript;
	// complex values structures
	private String json;
	// internal: remote dataitem source
	private Datalist datalist;
	/** HTML helptext, displayed for common user */
	private String preHelpText;
	/** HTML helptext, displayed for common user */
	private String postHelpText;
	/** non HTML helptext, displayed for interviewer */
	private String preInterviewerHelpText;
	/** non HTML helptext, displayed for interviewer */
	private String postInterviewerHelpText;
	/** block of text to be displayed as is */
	private ScriptBlock html;
	/** grid source filter rules and data */
	private SortDefinition srcReplace;
	/** list of text elements if labels are grouped in columns */
	private HtmlBuffer gridLabelHeader;
	private HtmlBuffer gridLabelFooter;
	/** label of the anchor. */
	private String anchorText;
	/** to be executed before assertion block */
	private ActionDef preAssertionBlock;
	/** to be executed at question init */
	private ActionDef initBlock;
	/** to be executed at continue */
	private ActionDef continueBlock;
	/** to be executed at back */
	private ActionDef backBlock;
	/** javascript variable */
	private String jsHandler;
	/** tags */
	private String[] tags;
	/** internal - is GPS position needed */
	private boolean coordinatesEnabled;
	/** internal - coordinates parameter */
	private int coordinatesDefault;
	/** open text fields of grids cannot be skipped */
	private boolean gridOpenNoMissing;

	/**
	 * creates a new object from parsing the next question definitions stored in ScriptReader param.
	 * 
	 * @param parName name of screen/question
	 * @param parType type of question
	 * @param sr scanner for parsing the next screen/question definitions
	 * @param parentContext navigator context
	 * @param parSection related section
	 * @param nomissingFlag cannot be skipped
	 * @param level nesting level
	 * @param parMainCounter index for the top level
	 * @throws IOException
	 */
	public QuestionDefinition(String parName, QTYPE parType, ScriptReader sr, Navigator parentContext, SectionInfo parSection,
			boolean nomissingFlag, int level, int parMainCounter) throws IOException {
		context = parentContext;
		name = parName;
		questionType = parType;
		reporter = context.getLogger();
		RessourceAccess ra = context.getResources();
		surveyName = context.getSurveyName();
		assertions = new LinkedList<AssertionBlock>();
		section = parSection;
		nomissing = nomissingFlag;
		index = parMainCounter;
		gridLabels = new LinkedList<ScriptBlock>();
		srcReplace = new SortDefinition();
		gridLabelCounter = 1;
		// Set before parsing so that a coordinates statement without a valid number still leaves a
		// usable value.
		coordinatesDefault = 30;
		Token[] tokens;
		while (sr.hasNext()) {
			tokens = null;
			try {
				Statement st = sr.nextStatement();
				tokens = st.getTokens();
			} catch (TokenizerException e) {
				if (reporter.isEnabled()) {
					String s = String.format("question definition %s: %s", name, e.getMessage());
					reporter.log(s);
				}
			}
			// Statements the tokenizer rejects are logged and skipped, and parsing goes on with
			// the next statement instead of ending the definition.
			if (tokens == null) {
				continue;
			}
			boolean used = false;
			// A statement with no tokens is consumed without effect and does not end the
			// definition, because the used check below is only reached for non-empty statements.
			if (tokens.length > 0) {
				Token t = tokens[0];
				// text holds the lower-cased command word and shadows the text field, which is why
				// the text and title cases write through this.
				String text = t.getText().toLowerCase(Locale.ROOT);
				SCRIPT_COMMAND command = Navigator.getCommand(text);
				switch (command) {
				case addlabels:
					addLabels = BlockParser.parseBlock(tokens, name, context);
					if (addLabels != null) {
						addLabels.setQuestionName(name);
					}
					used = true;
					break;
				case anchortext:
					// anchortext "Number of cars"
					warnOverride(reporter, text, anchorText);
					anchorText = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case assert_:
					// assert @x < @y error "number of items cannot be larger than number of cars"
					String assrtName = name + "_assrt_" + assertCount;
					assertCount++;
					if (tokens.length > 2) {
						Token[] remainder = Token.copyFrom(tokens, 0);
						AssertionBlock assrt = new AssertionBlock(assrtName, remainder, parentContext, level, name, 2);
						assertions.add(assrt);
						used = true;
					}
					break;
				case backactionblock:
					// On a screen this only warns; the block is still parsed and stored. used is
					// false when parsing returns null, which ends the definition.
					if (parType == QTYPE.screen) {
						reporter.warn("BackActionBlock is not allowed at screen [" + name + "]");
					}
					warnOverride(reporter, text, backBlock);
					backBlock = BlockParser.parseActionDef(tokens, context);
					used = (backBlock != null);
					break;
				case bipolar:
					// bipolar;
					if (tokens.length == 1) {
						bipolar = true;
						used = true;
					}
					break;
				case callprefunction:
					// callPreFunction("myPreHandler");
					if (tokens.length == 2 && tokens[1].getType() == 4) {
						preFunction = tokens[1].getText();
						used = true;
					}
					break;
				case callproceedrequestfunction:
					// callProceedRequestFunction("myProceedHandler");
					if (tokens.length == 2 && tokens[1].getType() == 4) {
						proceedFunction = tokens[1].getText();
						used = true;
					}
					break;
				case continueactionblock:
					if (parType == QTYPE.screen) {
						reporter.warn("ContinueActionBlock is not allowed at screen [" + name + "]");
					}
					warnOverride(reporter, text, continueBlock);
					continueBlock = BlockParser.parseActionDef(tokens, context);
					used = (continueBlock != null);
					break;
				case coordinates:
					// coordinates(30);
					if (parType == QTYPE.openq) {
						coordinatesEnabled = true;
						if (tokens.length == 2 && tokens[1].getType() == 4) {
							Token[] arg = ((TokenGroup) tokens[1]).getTokens();
							if (arg.length == 1 && BlockParser.isIntValue(arg[0].getText())) {
								coordinatesDefault = BlockParser.parseInt(arg[0].getText());
							}
						}
					} else {
						reporter.warn("coordinates works with OpenQ only");
					}
					used = true;
					break;
				case css:
					warnOverride(reporter, text, css);
					css = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case datalist:
					// If parsing fails, the error is logged and any earlier datalist is kept,
					// because the assignment never happens. Other question types get an error, but
					// the statement is still consumed.
					if (parType == QTYPE.numq) {
						warnOverride(reporter, text, datalist);
						// datalist: needs json conversion
						String jsonDatalist = BlockParser.parseText(tokens, reporter);
						try {
							datalist = EmptyChecks.parse(jsonDatalist, Datalist.class);
						} catch (Exception e) {
							if (reporter.isEnabled()) {
								reporter.log("Invalid datalist syntax: " + jsonDatalist);
							}
						}
						if (datalist != null) {
							ra.storeDatalist(reporter, surveyName, datalist);
						}
					} else {
						reporter.error("datalist is applicable to GNumQ only");
					}
					used = true;
					break;
				case exporttext:
					// exportText "Number of cars";
					exportText = TextFieldDef.parse(tokens, reporter);
					// Custom export texts can be replaced by a text entry keyed by the question
					// name, e.g. q1_exporttext, with the script text as fallback. Unlike
					// exportTitle, a repeat here gives no override warning.
					if (exportText != null && exportText.getType() == TEXTFIELD.custom) {
						exportText.setText(context.getTextOrDefault(name + "_exporttext", exportText.getText()));
					}
					used = true;
					break;
				case exporttitle:
					// exportTitle "q1";
					warnOverride(reporter, text, exportTitle);
					exportTitle = TextFieldDef.parse(tokens, reporter);
					if (exportTitle != null && exportTitle.getType() == TEXTFIELD.custom) {
						exportTitle.setText(context.getTextOrDefault(name + "_exporttitle", exportTitle.getText()));
					}
					used = true;
					break;
				case extensions:
					warnOverride(reporter, text, extensions);
					// Each whitespace-separated word is lower-cased, must consist of letters only,
					// and is stored with a leading dot. For example, "pdf JPG" gives ".pdf" and
					// ".jpg". "tar.gz" is rejected with a warning, as are the empty pieces that
					// consecutive spaces produce. Repeated statements add to the list rather than
					// replace it.
					if (parType == QTYPE.uploadq && Token.matchesSyntax(tokens, 2, 8, 3)) {
						String txt = tokens[2].getText().toLowerCase();
						String[] splits = txt.split("\\s");
						for (String str : splits) {
							if (str.matches("^[a-z]+$")) {
								if (extensions == null) {
									extensions = new LinkedList<String>();
								}
								extensions.add("." + str);
							} else {
								reporter.warn("invalid extension: " + str);
							}
						}
						used = true;
					}
					break;
				case fileviolation:
					// fileViolation "violation";
					warnOverride(reporter, text, fileViolation);
					// For question types other than uploadq the statement is left unused and ends
					// the definition.
					if (parType == QTYPE.uploadq) {
						fileViolation = BlockParser.parseText(tokens, reporter);
						used = true;
					}
					break;
				case flt:
					// When the context has the required flag set, filter statements are consumed
					// but dropped. The own filter then stays null and only the enclosing filter
					// stack applies.
					if (context.isSetFilterOnly()) {
						// set filters cannot be executed
						if (reporter.isEnabled()) {
							String msg = "screen/question " + name + ": " + Ressources.bundle.get("ERR_SETFILTERONLY");
							reporter.log(msg);
						}
						used = true;
					} else {
						if (tokens.length > 2 && tokens[1].getType() == 8) {
							warnOverride(reporter, text, filter);
							filter = new FilterBlock(tokens);
							used = true;
						}
					}
					break;
				case format:
					// format: Od1Format
					if (tokens.length == 2) {
						String formatName = tokens[1].getText();
						NumFormat numFormat;
						// An unknown format name only warns. The statement is still consumed and
						// any previous format is kept.
						if ((numFormat = context.getOpenNumFormat(formatName)) != null) {
							openNumFormat = numFormat;
						} else {
							reporter.warn("OpenNumFormat " + formatName + " undefined");
						}
						used = true;
					}
					break;
				case griditemrestrict:
				// Both commands fill the same restrict filter and replace it without an override
				// warning. A null script leaves the statement unused and ends the definition.
				case restrict:
					String script = BlockParser.parseText(tokens, reporter);
					if (script != null) {
						restrict = new FilterBlock(script);
						used = true;
					}
					break;
				case griditems:
					// griditems and labels write the same field, so whichever comes last wins and
					// the other triggers an override message.
					warnOverride(reporter, text, labels);
					labels = BlockParser.parseScriptBlock(tokens, name, context);
					used = true;
					break;
				case gridlabelfooter: {
					// gridLabelFooter{
					// <td class='xyz'colspan='#{context.anzlabels}'></td>
					// };
					if (tokens.length == 3 && tokens[1].getType() == 8 && tokens[2].getType() == 4) {
						TokenGroup block = (TokenGroup) tokens[2];
						Token[] inner = block.getTokens();
						// Each statement replaces the buffer, and the group's token texts are
						// added in their script order.
						this.gridLabelFooter = new HtmlBuffer();
						for (int i = 0; i < inner.length; i++) {
							gridLabelFooter.add(inner[i].getText());
						}
						used = true;
					}
					break;
				}
				case gridlabelheader: {
					// gridLabelHeader{
					// <td class='xyz'colspan='#{context.anzlabels}'></td>
					// };
					if (tokens.length == 3 && tokens[1].getType() == 8 && tokens[2].getType() == 4) {
						TokenGroup block = (TokenGroup) tokens[2];
						Token[] inner = block.getTokens();
						this.gridLabelHeader = new HtmlBuffer();
						for (int i = 0; i < inner.length; i++) {
							gridLabelHeader.add(inner[i].getText());
						}
						used = true;
					}
					break;
				}
				case gridlabelrestrict: {
					// gridlabelrestrict(@gl1 smaller @gl2)
					if (tokens.length == 3 && tokens[1].getType() == 8 && tokens[2].getType() == 4) {
						TokenGroup block = (TokenGroup) tokens[2];
						gridLabelRestrict = block.getTokens();
						used = true;
					}
					break;
				}
				case gridlabels:
					// Each gridlabels statement adds a block named from a counter starting at 1,
					// e.g. q1_gl1, q1_gl2. Earlier blocks are kept.
					gridLabels.add(BlockParser.parseNamedBlock(tokens, name, name + "_gl" + gridLabelCounter, context));
					gridLabelCounter++;
					used = true;
					break;
				case htmllabels:
					html = BlockParser.parseNamedBlock(tokens, name, name + "_html_", context);
					html.setQuestionName(name);
					used = true;
					break;
				case htmlpostlabels:
					warnOverride(reporter, text, htmlPostLabels);
					htmlPostLabels = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case htmlposttext:
					warnOverride(reporter, text, htmlPostText);
					htmlPostText = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case htmlprelabels:
					warnOverride(reporter, text, htmlPreLabels);
					htmlPreLabels = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case htmlpretext:
					warnOverride(reporter, text, htmlPreText);
					htmlPreText = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case if_:
					String ifAssertName = name + "_assrt_" + assertCount;
					assertCount++;
					// Only the form with "assert" as the third token and more than four tokens is
					// accepted. Any other if statement leaves used false and ends the definition.
					if (tokens.length > 4 && tokens[2].getText().toLowerCase().equals("assert")) {
						AssertBlock assertBlock = new AssertBlock(ifAssertName, tokens, parentContext, level, name, 2);
						assertions.add(assertBlock);
						used = true;
					}
					break;
				case initactionblock:
					if (parType == QTYPE.screen) {
						reporter.warn("InitActionBlock is not allowed at screen [" + name + "]");
					}
					warnOverride(reporter, text, initBlock);
					initBlock = BlockParser.parseActionDef(tokens, context);
					used = (initBlock != null);
					break;
				case insertlabels:
					used = parseInsertLabels(tokens);
					break;
				case javascript:
					warnOverride(reporter, text, javascript);
					javascript = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case jshandler:
					warnOverride(reporter, text, jsHandler);
					jsHandler = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case json:
					warnOverride(reporter, text, json);
					json = BlockParser.parseText(tokens, reporter);
					// The content is parsed only as a check. Invalid JSON is still stored and the
					// statement still counts as used, with only an info message.
					try {
						EmptyChecks.parse(json, Map.class);
					} catch (Exception e) {
						if (reporter.isEnabled()) {
							reporter.info("Invalid Json content: " + json);
						}
					}
					used = true;
					break;
				case label:
					// label ("LAB_1");
					// label: Label1;
					label = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case labelrepeat:
					// labelRepeat: 3;
					labelRepeat = BlockParser.parseInt(BlockParser.parseText(tokens, reporter));
					used = true;
					break;
				case labels:
					warnOverride(reporter, text, labels);
					labels = BlockParser.parseBlock(tokens, name, context);
					// A null block is still counted as used, so the definition continues with no
					// labels set.
					if (labels != null) {
						labels.setQuestionName(name);
					}
					used = true;
					break;
				case maxfilesize:
					// maxFileSize: 2048; maximum size in K
					warnOverride(reporter, text, maxFileSize);
					// Only accepted for uploadq with an integer value, in K per the statement
					// comment. Otherwise the statement is left unused and ends the definition.
					if (parType == QTYPE.uploadq) {
						String maxSize = null;
						if (Token.matchesSyntax(tokens, 2, 8, 2)) {
							maxSize = tokens[2].getText();
							if (BlockParser.isIntValue(maxSize)) {
								maxFileSize = BlockParser.parseInt(maxSize);
								used = true;
							}
						}
					}
					break;
				case nomissing:
					// nomissing or nomissing: true;
					if (tokens.length == 1) {
						nomissing = true;
						used = true;
					} else {
						String isOn = BlockParser.parseText(tokens, reporter);
						nomissing = BlockParser.parseBool(isOn, reporter);
						used = true;
					}
					break;
				case oversizearray:
					if (tokens.length == 2 && tokens[1].getType() == 4) {
						TokenGroup tg = (TokenGroup) tokens[1];
						Token[] arg = tg.getTokens();
						if (arg.length == 1 && BlockParser.isIntValue(arg[0].getText())) {
							oversizeArray = BlockParser.parseInt(arg[0].getText());
							used = true;
						}
					}
					break;
				case posteditable:
					if (tokens.length == 1) {
						postEditable = true;
						used = true;
					}
					break;
				case posthelptext:
					warnOverride(reporter, text, postHelpText);
					postHelpText = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case postinterviewerhelptext:
					warnOverride(reporter, text, postInterviewerHelpText);
					postInterviewerHelpText = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case preassertionactionblock:
					if (parType == QTYPE.screen) {
						reporter.warn("PreAssertionActionBlock is not allowed at screen [" + name + "]");
					}
					warnOverride(reporter, text, preAssertionBlock);
					preAssertionBlock = BlockParser.parseActionDef(tokens, context);
					used = (preAssertionBlock != null);
					break;
				case prehelptext:
					warnOverride(reporter, text, preHelpText);
					preHelpText = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case preinterviewerhelptext:
					warnOverride(reporter, text, preInterviewerHelpText);
					preInterviewerHelpText = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case random:
					// random;
					if (tokens.length == 1) {
						random = true;
						used = true;
					}
					break;
				case repeatgridanchor:
					if (tokens.length == 1) {
						repeatGridAnchor = true;
						used = true;
					}
					break;
				case screentext:
					screenText = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case sharelabels:
					sharedLabels = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case showallerrors:
					if (tokens.length == 1) {
						showAllErrors = true;
						used = true;
					}
					break;
				case showmaxlabels:
					showMaxLabels = BlockParser.parseInt(BlockParser.parseText(tokens, reporter));
					used = true;
					break;
				case sortid:
					sortId = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case sortorder:
					sortOrder = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case src1:
					// Each source statement replaces the buffer, loaded through the resource
					// access for this survey.
					src1 = ra.loadBuffer(surveyName, BlockParser.parseText(tokens, reporter));
					used = true;
					break;
				case src2:
					src2 = ra.loadBuffer(surveyName, BlockParser.parseText(tokens, reporter));
					used = true;
					break;
				case src3:
					src3 = ra.loadBuffer(surveyName, BlockParser.parseText(tokens, reporter));
					used = true;
					break;
				case src4:
					src4 = ra.loadBuffer(surveyName, BlockParser.parseText(tokens, reporter));
					used = true;
					break;
				case srcreplace:
					// srcReplace:@gridno<gr1.gridno;
					if (tokens.length == 4 && tokens[2].getType() == 8) {
						// Replacement rules accumulate across statements instead of replacing each
						// other.
						srcReplace.add(tokens[1].getText(), tokens[3].getText());
						used = true;
					}
					break;
				case text:
					// questiontext: "something to say".
					warnOverride(reporter, text, this.text);
					this.text = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case title:
					warnOverride(reporter, text, this.title);
					this.title = BlockParser.parseText(tokens, reporter);
					used = true;
					break;
				case transpose:
					if (tokens.length == 1) {
						transpose = true;
						used = true;
					}
					break;
				default:
					break;
				}
				// A statement that is unknown, or known but malformed, ends this definition. It is
				// pushed back with rewind so the caller can parse it as the start of whatever
				// follows. Every case that leaves used false therefore closes the question quietly
				// instead of reporting an error.
				if (!used) {
					/* if parser encountered a non-expected, it is recognized here. Forward the
					 * statement to the questiondef, in case the next statement is supported by
					 * definition parser.
					 * */
					sr.rewind();
					break;
				} else {
					StringBuilder info = new StringBuilder();
					info.append("   command:");
					info.append(text);
					this.reporter.trace(info.toString());
				}
			}
		}
		// Enclosing filters from the navigator's filter stack are combined with this question's
		// own filter. The own filter is attached to the context before it is passed to
		// FilterDef.build. With an empty stack the parsed filter, possibly null, is kept as is.
		LinkedList filters = context.getFilterStack();
		if (!filters.isEmpty()) {
			if (filter != null) {
				filter.attachTo(context);
			}
			filter = FilterDef.build(filters, filter);
		}
	}

	/**
	 * prints a message if a code block is overwritten.
	 * 
	 * @param logger notification
	 * @param name name of overridden block
	 * @param obj definition exists
	 */
	public static void warnOverride(MessageSink logger, String name, Object obj) {
		// Nothing is logged when logging is disabled or when there is no previous definition to
		// override.
		if (logger.isEnabled() && obj != null) {
			logger.log(String.format("%s [%s]", Ressources.bundle.get("ERR_OVERRIDING_DEFINITIONS"), name));
		}
	}

	/**
	 * returns the surveyname.
	 * 
	 * @return name of this survey
	 */
	public final String getSurveyName() {
		return surveyName;
	}

	/**
	 * returns the javascript handler, defined with <b>callPreFunction</b> command.
	 * 
	 * @return javascript name (null if none)
	 */
	public final String getPreFunctionName() {
		if (preFunction == null) {
			return null;
		}
		// The handler name is prefixed with the survey's function name (javalibclass, default Func_<survey>) and
		// "@". For example, survey s and handler myPreHandler give Func_s@myPreHandler.
		return context.getFunctionName() + "@" + preFunction;
	}

	/**
	 * returns the javascript name, defined with <b>callProceedRequestFunction</b>.
	 * 
	 * @return javascript name, (null if none)
	 */
	public final String getProceedFunctionName() {
		if (proceedFunction == null) {
			return null;
		}
		return context.getFunctionName() + "@" + proceedFunction;
	}

	/**
	 * returns name of definition as entered in the script.
	 * 
	 * @return name of question (case sensitive)
	 */
	public final String getDefinitionName() {
		return name;
	}

	/**
	 * @param tokens source
	 * @return true if parse was successful
	 */
	private boolean parseInsertLabels(Token[] tokens) {
		boolean parsed = true;
		// A TreeMap keeps the blocks ordered by ascending start value. The map is replaced on
		// every insertlabels statement, so only the last one counts.
		insertLabels = new TreeMap<Integer, ScriptBlock>();
		// Statements with three or fewer tokens, or an unexpected second token, leave the map
		// empty and still report success.
		if (tokens.length > 3 && tokens[1].getType() == 8) {
			int index = 2;
			// Tokens after the first two are read as pairs of an integer start value and a group.
			// With six tokens the pairs start at index 2 and 4. With a seventh token the loop
			// stops at index 6 and that token is ignored. Stopping one short of the end also keeps
			// the group lookup at index + 1 in bounds.
			while (index < tokens.length - 1) {
				boolean okay = false;
				Token current = tokens[index];
				String s;
				if (current.getType() == 2 && BlockParser.isIntValue(s = current.getText())) {
					int startIndex = BlockParser.parseInt(s);
					// A repeated start value stops parsing but returns true. The entries read so
					// far are kept and the statement counts as used.
					if (insertLabels.get(startIndex) != null) {
						if (context.getLogger().isEnabled()) {
							context.getLogger().log("error in insertLabels: duplicate start label value: " + startIndex);
						}
						return parsed;
					}
					index++;
					if (tokens[index].getType() == 4) {
						TokenGroup tokenGroup = (TokenGroup) tokens[index];
						Token[] groupTokens = tokenGroup.getTokens();
						ScriptBlock block = new ScriptBlock(name, groupTokens, name, context, null, false);
						insertLabels.put(startIndex, block);
						okay = true;
						index++;
					}
				}
				if (!okay) {
					parsed = false;
					if (context.getLogger().isEnabled()) {
						context.getLogger().log(name + ": invalid insertLabels statement");
					}
					// the position would not advance on an invalid entry
					break;
				}
			}

		}
		return parsed;
	}

	/**
	 * @return htmlText prefix text for this question
	 */
	public final String getText() {
		return text;
	}

	/**
	 * @return title property
	 */
	public final String getTitle() {
		return title;
	}

	/**
	 * @return CSS command
	 */
	public final String getCss() {
		if (css == null) {
			return null;
		}
		// In raw output mode the snippet is returned bare. Otherwise it is wrapped in a style
		// element.
		if (StyleConfig.isRawOutput()) {
			return css;
		}
		return String.format("<style type='text/css'>%s</style>", css);
	}

	/**
	 * @return javascript command
	 */
	public final String getJavascript() {
		if (javascript == null) {
			return null;
		}
		// In raw output mode the snippet is returned bare. Otherwise it is wrapped in a script
		// element.
		if (StyleConfig.isRawOutput()) {
			return javascript;
		}
		return String.format("<script type='text/javascript'>%s</script>", javascript);
	}

	/**
	 * @return Json content to be exported
	 */
	public final String getJson() {
		return json;
	}

	/**
	 * @return datalist definition
	 */
	public final Datalist getDatalist() {
		return datalist;
	}

	/**
	 * @return content of ScreenText Property
	 */
	public final String getScreenText() {
		return screenText;
	}

	/**
	 * @return list of labels
	 */
	public final ScriptBlock getLabels() {
		return labels;
	}

	/**
	 * @return the second label set
	 */
	public final ScriptBlock getAddLabels() {
		return addLabels;
	}

	/**
	 * @return returns the filter block
	 */
	public final FilterBlock getFilter() {
		return filter;
	}

	/**
	 * @return list of assertions defined
	 */
	public final LinkedList<AssertionBlock> getAssertions() {
		// This is the list filled during parsing, not a copy, so changes made by callers affect
		// this definition.
		return assertions;
	}

	/**
	 * @return questiontype
	 */
	public final QTYPE getType() {
		return questionType;
	}

	/**
	 * @return a list of gridlabels definitions
	 */
	public final LinkedList<ScriptBlock> getGridLabels() {
		// This is the list filled during parsing, in statement order, not a copy.
		return gridLabels;
	}

	/**
	 * @return insertlabels blocks by start label value
	 */
	public final Map<Integer, ScriptBlock> getInsertLabels() {
		return insertLabels;
	}

	/**
	 * @return filter tokens for restricting gridLabels
	 */
	public final Token[] getGridLabelRestrict() {
		return gridLabelRestrict;
	}

	/**
	 * @return true if missing value is not allowed
	 */
	public final boolean isNomissing() {
		return nomissing;
	}

	/**
	 * @return the done flag
	 */
	public final boolean isDone() {
		return done;
	}

	/**
	 * @param done new value of the done flag
	 */
	public final void setDone(boolean done) {
		this.done = done;
	}

	/**
	 * @return restrict rules and regulations
	 */
	public final FilterBlock getRestrict() {
		return restrict;
	}

	/**
	 * @return the sortId
	 */
	public final String getSortId() {
		return this.sortId;
	}

	/**
	 * @return the sortOrder
	 */
	public final String getSortOrder() {
		return sortOrder;
	}

	/**
	 * @return number of grid rows where label is repeated
	 */
	public final int getLabelRepeat() {
		return labelRepeat;
	}

	/**
	 * @return true for bipolar lists
	 */
	public final boolean isBipolar() {
		return bipolar;
	}

	/**
	 * @return numFormat specified with <b>format</b> statement
	 */
	public final NumFormat getOpenNumFormat() {
		return openNumFormat;
	}

	/**
	 * @return true for random list option
	 */
	public final boolean isRandom() {
		return random;
	}

	/**
	 * @return true for transposed grid
	 */
	public final boolean isTranspose() {
		return transpose;
	}

	/**
	 * @return main source buffer
	 */
	public final HtmlBuffer getSrc1() {
		return src1;
	}

	/**
	 * @return the src2
	 */
	public final HtmlBuffer getSrc2() {
		return src2;
	}

	/**
	 * @return the src3
	 */
	public final HtmlBuffer getSrc3() {
		return src3;
	}

	/**
	 * @return the src4
	 */
	public final HtmlBuffer getSrc4() {
		return src4;
	}

	/**
	 * @return export label, if specified
	 */
	public final String getLabel() {
		return label;
	}

	/**
	 * @return the htmlPreLabels
	 */
	public final String getHtmlPreLabels() {
		return htmlPreLabels;
	}

	/**
	 * @return the htmlPostLabels
	 */
	public final String getHtmlPostLabels() {
		return htmlPostLabels;
	}

	/**
	 * @return the htmlPreText
	 */
	public final String getHtmlPreText() {
		return htmlPreText;
	}

	/**
	 * @return the preHelpText
	 */
	public final String getPreHelpText() {
		return preHelpText;
	}

	/**
	 * @return the postHelpText
	 */
	public final String getPostHelpText() {
		return postHelpText;
	}

	/**
	 * @return the preInterviewerHelpText
	 */
	public final String getPreInterviewerHelpText() {
		return preInterviewerHelpText;
	}

	/**
	 * @return the postInterviewerHelpText
	 */
	public final String getPostInterviewerHelpText() {
		return postInterviewerHelpText;
	}

	/**
	 * @return the htmlPostText
	 */
	public final String getHtmlPostText() {
		return htmlPostText;
	}

	/**
	 * @return the html
	 */
	public final ScriptBlock getHtml() {
		return html;
	}

	/**
	 * @return the content of the source replace expressions
	 */
	public final SortDefinition getSortDefinition() {
		return srcReplace;
	}

	/**
	 * @return max number of grid labels at a time
	 */
	public final int getShowMaxLabels() {
		return showMaxLabels;
	}

	/**
	 * @return the context
	 */
	public final Navigator getContext() {
		return context;
	}

	/**
	 * @return the gridLabelFooter
	 */
	public final HtmlBuffer getGridLabelFooter() {
		return gridLabelFooter;
	}

	/**
	 * @return the gridLabelHeader
	 */
	public final HtmlBuffer getGridLabelHeader() {
		return gridLabelHeader;
	}

	/**
	 * @return the anchorText
	 */
	public final String getAnchorText() {
		return anchorText;
	}

	/**
	 * @return the coordinatesEnabled, if gps position is needed
	 */
	public final boolean isCoordinates() {
		return coordinatesEnabled;
	}

	/**
	 * @return the coordinatesDefault
	 */
	public final int getCoordinatesDefault() {
		return coordinatesDefault;
	}

	/**
	 * @return the preAssertionBlock
	 */
	public final ActionDef getPreAssertionBlock() {
		return preAssertionBlock;
	}

	/**
	 * @return the initBlock
	 */
	public final ActionDef getInitBlock() {
		return initBlock;
	}

	/**
	 * @return the continueBlock
	 */
	public final ActionDef getContinueBlock() {
		return continueBlock;
	}

	/**
	 * @return the backBlock
	 */
	public final ActionDef getBackBlock() {
		return backBlock;
	}

	/**
	 * @return section info
	 */
	public final SectionInfo getSection() {
		return section;
	}

	/**
	 * @return jslet
	 */
	public final String getJsHandler() {
		return jsHandler;
	}

	/**
	 * @return decision
	 */
	public final boolean isShowAllErrors() {
		return showAllErrors;
	}

	/**
	 * @return the postEditable for modifications
	 */
	public final boolean isPostEditable() {
		return postEditable;
	}

	/**
	 * @return the repeatGridAnchor: for anchoring groups on each page
	 */
	public final boolean isRepeatGridAnchor() {
		return repeatGridAnchor;
	}

	/**
	 * @return the sharedLabels
	 */
	public final String getSharedLabels() {
		return sharedLabels;
	}

	/**
	 * @return defined value
	 */
	public final int getOversizeArray() {
		return oversizeArray;
	}

	/**
	 * @return assigned number for a question on the top level
	 */
	public final int getIndex() {
		return index;
	}

	/**
	 * @return the exportText
	 */
	public final TextFieldDef getExportText() {
		return exportText;
	}

	/**
	 * @return the exportTitle
	 */
	public final TextFieldDef getExportTitle() {
		return exportTitle;
	}

	/**
	 * @return the tags
	 */
	public final String[] getTags() {
		return tags;
	}

	/**
	 * @param list tags assigned to this question
	 */
	public final void setTags(List<TagEntry> list) {
		// Null or empty input sets tags to null rather than to an empty array, so callers of
		// getTags must handle null.
		if (list == null || list.isEmpty()) {
			tags = null;
			return;
		}
		tags = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			tags[i] = list.get(i).getValue();
		}
	}

	public final void setGridOpenNoMissing(boolean gridOpenNoMissing) {
		this.gridOpenNoMissing = gridOpenNoMissing;
	}

	/**
	 * @return maximum filesize
	 */
	public final int getMaxFileSize() {
		// 256 applies when no valid maxFileSize statement was given.
		if (maxFileSize == null) {
			return 256;
		}
		return maxFileSize;
	}

	/**
	 * @return list of extensions
	 */
	public final List<String> getExtensions() {
		// Without extensions a fresh empty list is returned, so adding to it does not change this
		// definition. An existing list is returned directly, and changes to it do.
		if (extensions == null) {
			return new LinkedList<String>();
		}
		return extensions;
	}

	/**
	 * @return the fileViolation
	 */

	public final String getFileViolation() {
		// Without a fileViolation statement the resource text TXT_FILE_VIOLATION is returned.
		if (fileViolation == null) {
			return Ressources.bundle.get("TXT_FILE_VIOLATION");
		}
		return fileViolation;
	}

}
