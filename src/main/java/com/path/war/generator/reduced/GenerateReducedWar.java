/*
 * Builds a reduced WAR for one app name and version by running targets in an external Ant script.
 * main checks its two arguments. It then clears the temp working folder, recreates it, runs the
 * generation target and clears the folder again. generateReducedWar creates a source folder and a
 * war folder with WEB-INF/classes under the temp folder, checks that the constants template
 * exists, and passes paths, name, version and date values to Ant as properties. Deletion also goes
 * through Ant, on its own Project, and appName and appVersion must be set before generation
 * because they form the folder names.
 */
package com.path.war.generator.reduced;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class GenerateReducedWar {

	private String appName;

	private String appVersion;

	/**
	 * All three paths are relative to the working directory, so the tool must be started from the
	 * folder that holds lib.
	 */
	private String constCommonTemplate = "./lib/ConstantsCommon.java";

	private String antScriptFile = "./lib/ReduceWarGen.xml";

	/**
	 * The trailing slash is needed because folder names are appended by plain string
	 * concatenation.
	 */
	private String warTempDir = "./reduced_war_temp/";

	/**
	 * Main function
	 * @param args
	 */
	public static void main(String[] args) {
		// Check the command-line arguments.
		if (args == null || args.length != 2) {
			System.out.println("Error in Passing Parameters, Should pass 2 parameters App Name and Version, args length " + args.length);
			System.exit(1);
		}
		String appName = args[0];
		if (appName == null || appName.isEmpty()) {
			System.out.println("Error in Passing Parameter appName, appName=" + appName);
			System.exit(1);
		}
		String appVersion = args[1];
		if (appVersion == null || appVersion.isEmpty()) {
			System.out.println("Error in Passing Parameter appVersion, appVersion=" + appVersion);
			System.exit(1);
		} else {
			// Only the length is checked, not the characters, so a 16-character version passes and
			// a 17-character one exits with status 1.
			if ((appVersion.length() != 16) && (appVersion.length() != 19)) {
				System.out.println("Parameter appVersion, appVersion=" + appVersion + " Should be of 16 or 19 degits");
				System.exit(1);
			}
		}
		try {
			GenerateReducedWar generateReduceWar = new GenerateReducedWar();
			generateReduceWar.setAppName(appName);
			generateReduceWar.setAppVersion(appVersion);
			// Deleting first removes anything a failed earlier run left behind, so each build
			// starts from an empty temp folder.
			generateReduceWar.deleteTempDirectory();
			generateReduceWar.createTempDirectory();
			generateReduceWar.generateReducedWar();
			// generateReducedWar rethrows Ant failures and exits on a missing template, so this
			// cleanup runs only after a good build. The next run's first delete clears what is left.
			generateReduceWar.deleteTempDirectory();
		} catch (Exception e) {
			System.out.println("Error in Generation");
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Function to create warTempDir
	 */
	private void createTempDirectory() throws Exception {
		File reducedWarTempFldr = new File(warTempDir);
		if (!reducedWarTempFldr.exists()) {
			reducedWarTempFldr.mkdirs();
		}
	}

	/**
	 * Function to generate Reduce war
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private void generateReducedWar() throws Exception {

		// With app "shop" and version V this gives ./reduced_war_temp/reduced_shop_V/ for sources
		// and ./reduced_war_temp/reduced_shop_V_war/ for the output.
		String reducedWarSrcDir = warTempDir + "reduced_" + appName + "_" + appVersion + File.separator;
		String reducedWarDir = warTempDir + "reduced_" + appName + "_" + appVersion + "_war" + File.separator;
		File reducedWarDirFldr = new File(reducedWarDir);
		if (!reducedWarDirFldr.exists()) {
			reducedWarDirFldr.mkdirs();
		}
		File reducedWarWebInfClasses = new File(reducedWarDir + "WEB-INF/classes/");
		if (!reducedWarWebInfClasses.exists()) {
			reducedWarWebInfClasses.mkdirs();
		}
		// The conversion comes after mkdirs, so the Ant properties carry absolute paths rather
		// than ones relative to the current folder.
		reducedWarDir = reducedWarDirFldr.getCanonicalPath();
		File reducedWarDirFldrSrc = new File(reducedWarSrcDir);
		if (!reducedWarDirFldrSrc.exists()) {
			reducedWarDirFldrSrc.mkdirs();
		}
		reducedWarSrcDir = reducedWarDirFldrSrc.getAbsolutePath();

		File currentDirectoryFile = new File("./");
		String currDirectory = currentDirectoryFile.getCanonicalPath();

		String constCommonTemplatePath = "";
		File constCommonTemplateFile = new File(constCommonTemplate);
		// A missing template ends the process with status 1 before any Ant work starts.
		if (constCommonTemplateFile.exists()) {
			constCommonTemplatePath = constCommonTemplateFile.getCanonicalPath();
		} else {
			System.out.println("Error in Reading ConstantsCommonTemplate file not exists " + constCommonTemplate);
			System.exit(1);
		}
		File buildFile = new File(antScriptFile);
		Project p = new Project();
		// This is set as a user property, which a property set in the script cannot override.
		p.setUserProperty("ant.file", buildFile.getAbsolutePath());

		// build listner
		DefaultLogger consoleLogger = new DefaultLogger();
		consoleLogger.setErrorPrintStream(System.err);
		consoleLogger.setOutputPrintStream(System.out);
		consoleLogger.setMessageOutputLevel(Project.MSG_INFO);
		p.addBuildListener(consoleLogger);

		Calendar cal = Calendar.getInstance();

		try {
			p.fireBuildStarted();
			// Init, register the helper and parse must come before executeTarget, or the target is
			// not defined on the project.
			p.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			p.addReference("ant.projectHelper", helper);
			helper.parse(p, buildFile);
			String target = "DoGenerateReducedWar";

			p.setProperty("generator.reduced.out.directory", currDirectory);
			p.setProperty("generator.reduced.app.version", appVersion);
			// The day of year is not zero-padded, so on the 45th day this gives "shop
			// 0.<year>.45.1".
			String internalBuildDay = appName + " 0." + cal.get(Calendar.YEAR) + "." + cal.get(Calendar.DAY_OF_YEAR) + ".1";
			p.setProperty("generator.reduced.internal.day", internalBuildDay);
			Date today = Calendar.getInstance().getTime();
			// The pattern gives a two-digit day, the month abbreviated in the default locale and a
			// four-digit year, with no separators.
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy");
			String theBuildDate = sdf.format(today);

			p.setProperty("generator.source_code_directory", reducedWarSrcDir);
			p.setProperty("generator.destination_compiled_directory", reducedWarDir);
			p.setProperty("generator.reduced.app", appName);
			p.setProperty("generator.reduced.build.date", theBuildDate);
			p.setProperty("generator.reduced.constantcommon.template", constCommonTemplatePath);

			p.executeTarget(target);
			p.fireBuildFinished(null);
		} catch (Exception e) {
			System.out.println("ERROR : In Reduce war Generation Upon Calling Ant Script");
			// The logger is told the build failed, and the rethrow makes main exit with status 1.
			p.fireBuildFinished(e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Function to delete warTempDir
	 */
	private void deleteTempDirectory() {
		try {
			File reducedWarTempFldr = new File(warTempDir);
			if (reducedWarTempFldr.exists()) {
				deleteDirectory(reducedWarTempFldr.getCanonicalPath());
			}
		} catch (Throwable e) {
			System.out.println("\n\n******************* ERROR ****************************** \n Exception in Method deleteTempDirectory");
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * @param directoryPath
	 *            the directory to delete via the Ant script
	 */
	private void deleteDirectory(String directoryPath) {
		// Each call parses the script into a fresh Project and runs only DoDeleteDirectory,
		// passing the target path in source.directory.to.delete.
		File buildFile = new File(antScriptFile);
		Project p = new Project();
		p.setUserProperty("ant.file", buildFile.getAbsolutePath());

		// build listner
		DefaultLogger consoleLogger = new DefaultLogger();
		consoleLogger.setErrorPrintStream(System.err);
		consoleLogger.setOutputPrintStream(System.out);
		consoleLogger.setMessageOutputLevel(Project.MSG_INFO);
		p.addBuildListener(consoleLogger);

		try {
			p.fireBuildStarted();
			p.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			p.addReference("ant.projectHelper", helper);
			helper.parse(p, buildFile);
			String target = "DoDeleteDirectory";

			p.setProperty("source.directory.to.delete", directoryPath);

			p.executeTarget(target);
			p.fireBuildFinished(null);
			System.out.println("Information : Done Directory Deletion "+directoryPath+"! ");
		} catch (Exception e) {
			System.out.println("ERROR : In Patch Generation Upon Calling Ant Script deleteDirectory");
			p.fireBuildFinished(e);
			e.printStackTrace();
			// Rethrowing needs no throws clause because the try body throws only unchecked
			// exceptions, such as Ant's BuildException.
			throw e;
		}
	}

	/**
	 * @param appName
	 *            the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @param appVersion
	 *            the appVersion to set
	 */
	public void setAppVersion(String appVersion) {
		// The value is not checked here; main checks its length before calling.
		this.appVersion = appVersion;
	}

}
