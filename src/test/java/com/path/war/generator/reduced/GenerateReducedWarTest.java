/*
 * Tests the reduced-war generator end to end by launching it as a separate JVM inside a fresh
 * temporary folder. Each test that needs inputs first copies chosen files from the project's lib
 * folder into that folder's own lib. It then calls run, which keeps the exit code and stores the
 * combined printed text in output for the assertions. A success is checked by loading
 * ConstantsCommon from the war and reading its replaced fields, and a failure by exit code 1 and a
 * message.
 */
package com.path.war.generator.reduced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs GenerateReducedWar as a child java process, the way a user starts it, in a temp working
 * folder that holds a copy of lib/.
 */
public class GenerateReducedWarTest {

	/**
	 * Sixteen digits long, which the generator accepts; the 15-digit case in rejectsWrongArguments
	 * is refused.
	 */
	private static final String VERSION = "2026121800000001";

	/**
	 * JUnit creates a new folder before each test and deletes it afterwards, so tests never see
	 * each other's files.
	 */
	@Rule
	public TemporaryFolder workDir = new TemporaryFolder();

	/**
	 * Overwritten by every run call, so it holds only the latest run's text.
	 */
	private String output;

	/**
	 * Starts the program in workDir and returns its exit code; what it printed goes to output.
	 */
	private int run(String... args) throws Exception {
		// Uses the current JVM's java binary and class path, so the child finds GenerateReducedWar
		// and its dependencies as the test does.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), GenerateReducedWar.class.getName()));
		command.addAll(Arrays.asList(args));
		File log = workDir.newFile();
		// Merging stderr into a log file puts both streams into output, and a file cannot fill up
		// and block the child the way an unread pipe can.
		Process process = new ProcessBuilder(command).directory(workDir.getRoot()).redirectErrorStream(true)
				.redirectOutput(log).start();
		int exitCode = process.waitFor();
		output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		return exitCode;
	}

	/**
	 * Source paths are resolved against the test's own working directory, not workDir.
	 */
	private void copyLib(String... names) throws Exception {
		File lib = workDir.newFolder("lib");
		for (String name : names) {
			Files.copy(new File("lib", name).toPath(), new File(lib, name).toPath());
		}
	}

	@Test
	public void rejectsWrongArguments() throws Exception {
		assertEquals(1, run("shop"));
		assertTrue(output, output.contains("Should pass 2 parameters App Name and Version, args length 1"));
		assertEquals(1, run("", VERSION));
		assertTrue(output, output.contains("Error in Passing Parameter appName"));
		// Fifteen digits, one short of the shortest accepted length.
		assertEquals(1, run("shop", "123456789012345"));
		assertTrue(output, output.contains("Should be of 16 or 19 degits"));
	}

	@Test
	public void generatesReducedWar() throws Exception {
		copyLib("ReduceWarGen.xml", "ConstantsCommon.java");
		int exitCode = run("shop", VERSION);
		assertEquals(output, 0, exitCode);
		File war = new File(workDir.getRoot(), "reduced_shop_" + VERSION + ".war");
		URL classes = new URL("jar:" + war.toURI() + "!/WEB-INF/classes/");
		// With a null parent, the class loaded is the one compiled into the war, not any copy on
		// the test class path.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
			Class<?> constants = loader.loadClass("ConstantsCommon");
			assertEquals("shop", constants.getField("APP_NAME").get(null));
			assertEquals(VERSION, constants.getField("APP_VERSION").get(null));
		}
		// A successful run must remove the staging folder.
		assertFalse(new File(workDir.getRoot(), "reduced_war_temp").exists());
	}

	@Test
	public void leftoverTempFilesStayOutOfWar() throws Exception {
		copyLib("ReduceWarGen.xml", "ConstantsCommon.java");
		// Pre-creates a staging folder holding a stray file, to show that leftovers are not packed
		// into the war.
		File staging = workDir.newFolder("reduced_war_temp", "reduced_shop_" + VERSION + "_war");
		assertTrue(new File(staging, "stale.txt").createNewFile());
		int exitCode = run("shop", VERSION);
		assertEquals(output, 0, exitCode);
		try (ZipFile war = new ZipFile(new File(workDir.getRoot(), "reduced_shop_" + VERSION + ".war"))) {
			assertNull(war.getEntry("stale.txt"));
		}
	}

	@Test
	public void missingTemplateExitsWithError() throws Exception {
		copyLib("ReduceWarGen.xml");
		assertEquals(1, run("shop", VERSION));
		assertTrue(output, output.contains("Error in Reading ConstantsCommonTemplate file not exists"));
	}

	@Test
	public void failedAntBuildExitsWithError() throws Exception {
		copyLib("ReduceWarGen.xml");
		// The template exists but cannot compile, so the build step itself fails.
		Files.write(new File(workDir.getRoot(), "lib/ConstantsCommon.java").toPath(),
				"public class ConstantsCommon { not java }".getBytes(StandardCharsets.UTF_8));
		assertEquals(1, run("shop", VERSION));
		assertTrue(output, output.contains("Error in Generation"));
		assertFalse(new File(workDir.getRoot(), "reduced_shop_" + VERSION + ".war").exists());
	}

}
