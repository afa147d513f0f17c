package quabedex.html.server;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import quabedex.base.RessourceAccess;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.SERVLET_ACTION;

/**
 * Holds per-enum lookup tables that map a constant's runtime ordinal to a fixed case number, so
 * switches over JDBC_DRIVER and SERVLET_ACTION keep working if either enum's constants are
 * reordered.
 */
public final class SurveyServer{

	private long startTime;

	private String licenseKey;

	private RessourceAccess altLogAccess;

	private DatabaseAccess databaseAccess;

	/**
	 * Null until servletActionSwitchTable() first runs; afterwards it is indexed by SERVLET_ACTION
	 * ordinal and holds that constant's case number, or 0 for a constant with no case.
	 */
	private static int[] servletActionTable;

	/**
	 * Null until jdbcDriverSwitchTable() first runs; indexed by JDBC_DRIVER ordinal in the same
	 * way.
	 */
	private static int[] jdbcDriverTable;

	/** Lazily builds the ordinal-to-case table used by switches over JDBC_DRIVER. */
	private static int[] jdbcDriverSwitchTable() {
		// The field is read once into a local so the null check and the return use the same
		// reference.
		int[] cached = jdbcDriverTable;
		if (cached != null) {
			return cached;
		}
		// Sized from the enum as loaded at run time, so every ordinal that can reach the switch
		// has a slot. Slots left unset stay 0, which matches no case and falls through to the
		// switch's default.
		int[] table = new int[JDBC_DRIVER.values().length];
		// Each constant gets its own try so that one missing constant does not skip the rest.
		// NoSuchFieldError is raised when the loaded enum lacks a constant named here; that
		// constant then has no slot to fill.
		try {
			table[JDBC_DRIVER.HSQLDB.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[JDBC_DRIVER.PostgreSQL.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[JDBC_DRIVER.SQLite.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		// No locking is used. Threads calling this together may each build a table, but every
		// build has the same content, so whichever write lands last serves all callers.
		jdbcDriverTable = table;
		return jdbcDriverTable;
	}

	/** Lazily builds the ordinal-to-case table used by switches over SERVLET_ACTION. */
	private static int[] servletActionSwitchTable() {
		// The field is read once, the same way as in jdbcDriverSwitchTable().
		int[] cached = servletActionTable;
		if (cached != null) {
			return cached;
		}
		// Same scheme as the JDBC_DRIVER table: one slot per constant of the loaded enum, with 0
		// meaning no case.
		int[] table = new int[SERVLET_ACTION.values().length];
		// The assigned numbers are the case labels of the matching switch, not ordinals. A value
		// changed here must change there too, or a request runs another action's branch.
		try {
			table[SERVLET_ACTION.addlanguage.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.addquota.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.admin.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.adminmenu.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.androidadbimport.ordinal()] = 5;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.androidappreset.ordinal()] = 6;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.androiddeletesurvey.ordinal()] = 7;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.androidlicensing.ordinal()] = 8;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.archivesurvey.ordinal()] = 9;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.autostartappblockoff.ordinal()] = 10;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.autostartappblockon.ordinal()] = 11;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.autostartnetblockoff.ordinal()] = 12;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.autostartnetblockon.ordinal()] = 13;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capidelete.ordinal()] = 14;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capidownloadsurvey.ordinal()] = 15;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capigetserversurveylist.ordinal()] = 16;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capiinterviewerlogin.ordinal()] = 17;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capilogin.ordinal()] = 18;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capisaveinterviewer.ordinal()] = 19;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capisaveserversettings.ordinal()] = 20;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capiserverlogin.ordinal()] = 21;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capisurveymainmenu.ordinal()] = 22;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capiuploaddata.ordinal()] = 23;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capturemediaupload.ordinal()] = 24;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.changelang.ordinal()] = 25;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.changequota.ordinal()] = 26;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.changerespid.ordinal()] = 27;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.checkskript2.ordinal()] = 28;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.clearid.ordinal()] = 29;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.clearowner.ordinal()] = 30;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.clientrequest.ordinal()] = 31;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.countquota.ordinal()] = 32;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.createlrs.ordinal()] = 33;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.createsurvey.ordinal()] = 34;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.deletecase.ordinal()] = 35;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.deletecases.ordinal()] = 36;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.deletemediaupload.ordinal()] = 37;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.deletesurvey.ordinal()] = 38;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.deletetranslation.ordinal()] = 39;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.dolicense.ordinal()] = 40;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.dotranslation.ordinal()] = 41;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadarchive.ordinal()] = 42;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadbackup.ordinal()] = 43;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadcolmap.ordinal()] = 44;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloaddata.ordinal()] = 45;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadfile.ordinal()] = 46;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadmultis.ordinal()] = 47;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadnativelang.ordinal()] = 48;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadquota.ordinal()] = 49;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadrequestlog.ordinal()] = 50;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadserverlog.ordinal()] = 51;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadsingles.ordinal()] = 52;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadsurveylog.ordinal()] = 53;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadvarinc.ordinal()] = 54;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editcase.ordinal()] = 55;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editcolmap.ordinal()] = 56;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editdeletednative.ordinal()] = 57;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editfeedback.ordinal()] = 58;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editnative.ordinal()] = 59;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editnativelang.ordinal()] = 60;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editquota.ordinal()] = 61;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editreporting.ordinal()] = 62;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.edituserconfig.ordinal()] = 63;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editvarinc.ordinal()] = 64;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.expandskript.ordinal()] = 65;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.exportdbtable.ordinal()] = 66;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.exportiaddresses.ordinal()] = 67;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.exportjson.ordinal()] = 68;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.exportopenmedia.ordinal()] = 69;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.exportsurvey.ordinal()] = 70;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.feedback.ordinal()] = 71;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.filemenu.ordinal()] = 72;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.freezeinterviews.ordinal()] = 73;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.generateids.ordinal()] = 74;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getcaseid.ordinal()] = 75;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getfeedbackscreenshot.ordinal()] = 76;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getfile.ordinal()] = 77;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getjson.ordinal()] = 78;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getlogfile.ordinal()] = 79;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getobserverdata.ordinal()] = 80;
		}
		catch (NoSuchFieldError e) {}
		// Numbers follow case order, not the order of these statements. getserverlog gets 82 while
		// the next entry, getstatus, gets 81. Each number must stay unique, and neither can be
		// swapped without swapping the two cases.
		try {
			table[SERVLET_ACTION.getserverlog.ordinal()] = 82;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getstatus.ordinal()] = 81;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getsurveylog.ordinal()] = 83;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getsurveyversion.ordinal()] = 84;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getvotingclients.ordinal()] = 85;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.gtcfileupload.ordinal()] = 86;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.gtctables.ordinal()] = 87;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.idspagedatatable.ordinal()] = 88;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.importsurvey.ordinal()] = 89;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.importtranslation.ordinal()] = 90;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.initiallogin.ordinal()] = 91;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.lang2lrs.ordinal()] = 92;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.login.ordinal()] = 93;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.logout.ordinal()] = 94;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.makeowner.ordinal()] = 95;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.next.ordinal()] = 96;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.openfile.ordinal()] = 97;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.ping.ordinal()] = 98;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.printcase.ordinal()] = 99;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.printcasepdf.ordinal()] = 100;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.printfeedback.ordinal()] = 101;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.printinterview.ordinal()] = 102;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.printquestionnaire.ordinal()] = 103;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.progress.ordinal()] = 104;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.readfromdatalist.ordinal()] = 105;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.readfrommiddb.ordinal()] = 106;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.readfrommildb.ordinal()] = 107;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.rebuildcolmap.ordinal()] = 108;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.rebuilddata.ordinal()] = 109;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.rebuildnativelang.ordinal()] = 110;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.rebuildvarinc.ordinal()] = 111;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.recovercase.ordinal()] = 112;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.removerespid.ordinal()] = 113;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.resetquota.ordinal()] = 114;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.resetvoting.ordinal()] = 115;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.revive.ordinal()] = 116;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.savefile.ordinal()] = 117;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.savereporting.ordinal()] = 118;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.savereportingvisibility.ordinal()] = 119;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.savetranslation.ordinal()] = 120;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.saveuser.ordinal()] = 121;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.saveuserassign.ordinal()] = 122;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.savevariable.ordinal()] = 123;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.sendinfomail.ordinal()] = 124;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.sendsurvey.ordinal()] = 125;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.serverinfo.ordinal()] = 126;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.serverstatusdata.ordinal()] = 127;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.setlanguageswitches.ordinal()] = 128;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.setsurveysettings.ordinal()] = 129;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.settranslators.ordinal()] = 130;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.showgtctable.ordinal()] = 131;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.showid.ordinal()] = 132;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.showinfomail.ordinal()] = 133;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.showquota.ordinal()] = 134;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.startappblock.ordinal()] = 135;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.startnetblock.ordinal()] = 136;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.startreadonly.ordinal()] = 137;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.startsurvey.ordinal()] = 138;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.startvoting.ordinal()] = 139;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.stopappblock.ordinal()] = 140;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.stopnetblock.ordinal()] = 141;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.surveyoverview.ordinal()] = 142;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.surveystats.ordinal()] = 143;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.translation.ordinal()] = 144;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.translation2lrs.ordinal()] = 145;
		}
		catch (NoSuchFieldError e) {}
		// The constant unknown has its own case number, 146, like any other action, so it is
		// dispatched explicitly and does not rely on the default branch.
		try {
			table[SERVLET_ACTION.unknown.ordinal()] = 146;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.uploadcolmap.ordinal()] = 147;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.uploadids.ordinal()] = 148;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.uploadpreloads.ordinal()] = 149;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.uploadquota.ordinal()] = 150;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.userassign.ordinal()] = 151;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.validateids.ordinal()] = 152;
		}
		catch (NoSuchFieldError e) {}
		// Published only after every slot is filled, so a caller that finds the field non-null
		// never sees a table that is still being built.
		servletActionTable = table;
		return servletActionTable;
	}

	/** Rethrows any throwable without declaring it as checked. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// T is inferred at the call site, usually as RuntimeException, so a checked exception can
		// be thrown without being declared. The cast is erased and never fails at run time. The
		// RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
		// treats that path as ending, even though the method always throws and never returns.
		throw (T)throwable;
	}

}
