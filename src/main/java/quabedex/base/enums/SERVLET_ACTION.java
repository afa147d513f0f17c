/*
 * Names of the actions the servlet handles, one constant per action; the order of the constants,
 * not their names, fixes each ordinal, so reordering or inserting shifts the position of every
 * later action.
 */
package quabedex.base.enums;

/** Servlet actions, in the order of their case numbers (addlanguage is 1). */
public enum SERVLET_ACTION {
	/**
	 * addlanguage has ordinal 0 and admin ordinal 2, since enum ordinals count from zero in
	 * declaration order.
	 */
	addlanguage, addquota, admin, adminmenu, androidadbimport, androidappreset, androiddeletesurvey,
	/**
	 * The four autostart constants come in off and on pairs, off first.
	 */
	androidlicensing, archivesurvey, autostartappblockoff, autostartappblockon, autostartnetblockoff,
	autostartnetblockon, capidelete, capidownloadsurvey, capigetserversurveylist, capiinterviewerlogin,
	capilogin, capisaveinterviewer, capisaveserversettings, capiserverlogin, capisurveymainmenu, capiuploaddata,
	/**
	 * clientrequest matches the action value UploadCheckRequest posts in its form body.
	 */
	capturemediaupload, changelang, changequota, changerespid, checkskript2, clearid, clearowner, clientrequest,
	countquota, createlrs, createsurvey, deletecase, deletecases, deletemediaupload, deletesurvey,
	deletetranslation, dolicense, dotranslation, downloadarchive, downloadbackup, downloadcolmap, downloaddata,
	downloadfile, downloadmultis, downloadnativelang, downloadquota, downloadrequestlog, downloadserverlog,
	downloadsingles, downloadsurveylog, downloadvarinc, editcase, editcolmap, editdeletednative, editfeedback,
	editnative, editnativelang, editquota, editreporting, edituserconfig, editvarinc, expandskript,
	exportdbtable, exportiaddresses, exportjson, exportopenmedia, exportsurvey, feedback, filemenu,
	freezeinterviews, generateids, getcaseid, getfeedbackscreenshot, getfile, getjson, getlogfile,
	/**
	 * getstatus stands before getserverlog, so the order here is not strictly alphabetical.
	 */
	getobserverdata, getstatus, getserverlog, getsurveylog, getsurveyversion, getvotingclients, gtcfileupload,
	gtctables, idspagedatatable, importsurvey, importtranslation, initiallogin, lang2lrs, login, logout,
	makeowner, next, openfile, ping, printcase, printcasepdf, printfeedback, printinterview, printquestionnaire,
	progress, readfromdatalist, readfrommiddb, readfrommildb, rebuildcolmap, rebuilddata, rebuildnativelang,
	rebuildvarinc, recovercase, removerespid, resetquota, resetvoting, revive, savefile, savereporting,
	savereportingvisibility, savetranslation, saveuser, saveuserassign, savevariable, sendinfomail, sendsurvey,
	serverinfo, serverstatusdata, setlanguageswitches, setsurveysettings, settranslators, showgtctable, showid,
	showinfomail, showquota, startappblock, startnetblock, startreadonly, startsurvey, startvoting, stopappblock,
	/**
	 * unknown sits among the others rather than at the end, so its ordinal falls between those of
	 * translation2lrs and uploadcolmap.
	 */
	stopnetblock, surveyoverview, surveystats, translation, translation2lrs, unknown, uploadcolmap, uploadids,
	uploadpreloads, uploadquota, userassign, validateids
}
