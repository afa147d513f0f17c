/*
 * Command words of survey scripts, one enum constant each, sorted by character code with unknown
 * appended as the last constant; the order fixes the ordinals, so inserting a word shifts the
 * ordinal of every word after it.
 */
package quabedex.base.enums;

/**
 * Command words of survey scripts. Navigator.getCommand looks them up; assert and if carry a
 * trailing underscore.
 */
public enum SCRIPT_COMMAND {
	/**
	 * assert and if are Java keywords and cannot name a constant, hence assert_ here and if_
	 * further down.
	 */
	actionblock, addlabels, anchortext, array, arrayinitmode, arraysortorder, assert_, autochangepbar,
	autosubmitdelay, backactionblock, backbuttononfinish, badpasswordmsg, bipolar, block, callprefunction,
	callproceedrequestfunction, caseinusemsg, catiaddressdata, changelanguageactionblock, chapter, checksum,
	clearfilteredquestions, clearonflt, clearscreenonback, cmplactionblock, completedexitcode, component,
	compute, computemissingaszero, continueactionblock, coordinates, createdefaultsortid,
	createlabelopenvalidation, css, databaseconnection, datalist, datasendcondition, datawritecondition,
	/**
	 * decimalSeparator, like groupingSeparator below, keeps a capital S, and character-code order
	 * puts it before decimalformat, as capitals sort before lower case letters.
	 */
	decimalSeparator, decimalformat, decisionvar, defaultlanguage, defaultnomissing, demoversionmsg, dictfilevar,
	disableexitonassert, enablekeyboard, enabletextreplace, endchapter, endfilter, enterpasswordbutton,
	enterpasswordmsg, export, exportblacklist, exportmapping, exporttext, exporttitle, extensions, feedback,
	fileviolation, finishforward, flt, format, generalheader, globalbackactionblock, globalcontinueactionblock,
	globalinitactionblock, globalpreassertionactionblock, griderrortype, griditemrestrict, griditems,
	gridlabelfooter, gridlabelheader, gridlabelrestrict, gridlabels, gridopennomissing, group, groupingSeparator,
	gtcdataexportcondition, gtcreplaceexistingcases, helptextposition, html, htmllabels, htmlpostlabels,
	/**
	 * if_ sorts before ignoreassert because the underscore's code is below that of any lower case
	 * letter.
	 */
	htmlposttext, htmlprelabels, htmlpretext, idclosedmsg, if_, ignoreassert, ignorefilter, ignorenomissing,
	infomailbox, initactionblock, initquotainstantly, insertlabels, intrandom, invalididmsg,
	invalidinterviewermsg, invalidnavmsg, invalidsinglemsg, invalidstatemsg, itemmissingtext, javalibclass,
	javascript, jshandler, json, jsondatalimit, label, labelopenerrormessage, labelrepeat, labels, mailbox,
	maxfilesize, maxnumanswers, minnumanswers, missingtext, missingvalue, mixedmodemsg, multiexportlimit,
	/**
	 * multigridq, multiq, numq and openq are spelled the same as QTYPE constants, as are screen,
	 * singlegridq, singleq, textq and uploadq further down.
	 */
	multigridq, multiq, multiqtextinsert, noanswerlabel, nomissing, numq, numqdecimalseparators, opennumformat,
	openq, oversizearray, passwdq, pbarmax, postedit, posteditable, posthelptext, postinterviewerhelptext,
	preassertionactionblock, prehelptext, preinterviewerhelptext, prequotavar, presetfromlast, printpdfmsg,
	quotagroup, quotavar, quotawritecondition, random, repeatgridanchor, restrict, restrictvar,
	resumeactionblock, saveip, saveonback, screen, screentext, setfilter, setfilteronly, settext, sharelabels,
	showallerrors, showhelptext, showinterviewerhelptext, showmaxlabels, simpledatabaseconnection, singlegridq,
	singleq, sortid, sortorder, src1, src2, src3, src4, srcreplace, stackedbacknavigation, startactionblock,
	surveyclosedmsg, text, textarray, textelement, textq, timeoutactionblock, title, transpose, untranslatable,
	/**
	 * unknown stands outside the alphabetical run, at the end, so it has the highest ordinal.
	 */
	uploadq, vararray, writeobserverfiles, writerescuedata, writetimestamp, writeviewingtime, unknown;
}
