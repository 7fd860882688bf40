/*
 * Runs the spec generator as a separate java process for each case, using the running JDK and
 * class path, with a fresh temporary directory as its working directory. Each test prepares files
 * there, calls run, then checks the exit status, the captured output field and the files left
 * behind. The expected specs are CRLF-terminated blocks of tab-indented member lines.
 */
package com.dordelio.simbionic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ClassSpecGenerator's main in its own JVM for each case, as a user does, because main keeps
 * its options in static fields and ends with System.exit on some paths.
 */
class ClassSpecGeneratorTest
{
    /** Class examined by the tests: one member of each kind the spec keeps or leaves out. */
    public static class Sample
    {
        public int count;
        public static String label;
        /**
         * The spec must leave out this final field and the array field below, while the plain and
         * static fields above appear as var lines.
         */
        public final int fixed = 1;
        public int[] numbers;

        /**
         * The int constructor is expected as a method named by the simple class name and returning
         * the class; the array constructor is left out.
         */
        public Sample(int start) {}
        public Sample(String[] names) {}

        /**
         * Parameters are expected as p0, p1 by position; values and take, which return or take
         * arrays, must not appear.
         */
        public String name(int index, String prefix) { return prefix; }
        public int[] values() { return numbers; }
        public void take(long[] items) {}
    }

    /**
     * Binary name of a nested class, so it contains ClassSpecGeneratorTest$Sample and the text
     * after the last dot is ClassSpecGeneratorTest$Sample.
     */
    private static final String SAMPLE = Sample.class.getName();
    private static final String RUNNABLE_SPEC = "class java.lang.Runnable\r\n\tmethod void run()\r\nendclass\r\n";

    @TempDir
    Path dir;

    /**
     * Set by each run call to the child's merged standard output and error.
     */
    private String output;

    /** Runs the tool in dir with the given arguments; keeps what it prints and returns its exit status. */
    private int run(String... args) throws Exception
    {
        // Same java binary and class path as this JVM, so the child can load the generator and
        // Sample.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), ClassSpecGenerator.class.getName()));
        command.addAll(List.of(args));
        // Relative names such as out.spec resolve inside dir; merging error output keeps error
        // messages in output.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads to end of stream before waitFor, so a child writing much output cannot stall on a
        // full pipe.
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    private String read(String name) throws Exception
    {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void writesSpecForEachClass() throws Exception
    {
        assertEquals(0, run("-c", SAMPLE, "-c", "java.lang.Runnable", "-o", "out.spec"));
        String spec = read("out.spec");
        String simpleName = SAMPLE.substring(SAMPLE.lastIndexOf('.') + 1);
        assertTrue(spec.startsWith("class " + SAMPLE + "\r\n"), spec);
        assertTrue(spec.contains("\tvar int count\r\n"), spec);
        assertTrue(spec.contains("\tvar static java.lang.String label\r\n"), spec);
        assertTrue(spec.contains("\tmethod " + SAMPLE + " " + simpleName + "(int p0)\r\n"), spec);
        assertTrue(spec.contains("\tmethod java.lang.String name(int p0,java.lang.String p1)\r\n"), spec);
        // Inherited public methods from Object are expected too.
        assertTrue(spec.contains("\tmethod java.lang.String toString()\r\n"), spec);
        assertTrue(spec.endsWith("endclass\r\n" + RUNNABLE_SPEC), spec);
        assertFalse(spec.contains("fixed") || spec.contains("numbers") || spec.contains("values")
            || spec.contains("take") || spec.contains("["), spec);
        // Removing every CRLF pair must leave no bare LF, so all lines end in CRLF.
        assertFalse(spec.replace("\r\n", "").contains("\n"), spec);
    }

    @Test
    void readsClassListBesideClassOption() throws Exception
    {
        // Longer than 1000 characters, so a list read only in part loses its last names.
        Files.writeString(dir.resolve("classes.txt"), " java.lang.Runnable \r\n".repeat(60) + "java.lang.AutoCloseable\r\n");
        // The -c class comes first, then the list's names in order; the padded names must still
        // load.
        assertEquals(0, run("-c", "java.lang.Comparable", "-cl", "classes.txt", "-o", "out.spec"));
        String spec = read("out.spec");
        assertTrue(spec.startsWith("class java.lang.Comparable\r\n"), spec);
        assertTrue(spec.contains("endclass\r\n" + RUNNABLE_SPEC
            + "class java.lang.AutoCloseable\r\n\tmethod void close()\r\nendclass\r\n"), spec);
    }

    @Test
    void appendsOnlyWithAppendOption() throws Exception
    {
        Files.writeString(dir.resolve("out.spec"), "earlier\r\n");
        // With -a the earlier text stays ahead of the new spec; the run without it replaces the
        // file.
        assertEquals(0, run("-a", "-c", "java.lang.Runnable", "-o", "out.spec"));
        assertEquals("earlier\r\n" + RUNNABLE_SPEC, read("out.spec"));
        assertEquals(0, run("-c", "java.lang.Runnable", "-o", "out.spec"));
        assertEquals(RUNNABLE_SPEC, read("out.spec"));
    }

    @Test
    void printsOptionsForTooFewArgumentsAndReportsUnknownOption() throws Exception
    {
        // A trailing -o with no file is too few arguments: status 255 and the options list.
        assertEquals(255, run("-c", "java.lang.Runnable", "-o"));
        assertTrue(output.contains("Options:") && output.contains(" -cl < file>"), output);

        // An unknown option is only reported; the rest still runs and exits with 0.
        assertEquals(0, run("-x", "-c", "java.lang.Runnable", "-o", "out.spec"));
        assertTrue(output.contains("Unknown option '-x'"), output);
        assertTrue(read("out.spec").startsWith("class java.lang.Runnable\r\n"));
    }

    @Test
    void logsClassThatCannotBeLoadedNextToUntouchedSpec() throws Exception
    {
        String message = "Can't load class no.such.Cls : java.lang.ClassNotFoundException: no.such.Cls";
        Files.createDirectory(dir.resolve("out"));
        Files.writeString(dir.resolve("out/b.spec"), "kept\r\n");
        // One unloadable class stops the write, leaving the old file, and the message goes to
        // auto_error.txt beside it.
        run("-c", "java.lang.Runnable", "-c", "no.such.Cls", "-o", "out/b.spec");
        assertTrue(output.contains("Error generating class spec: " + message), output);
        assertEquals("kept\r\n", read("out/b.spec"));
        assertEquals(message, read("out/auto_error.txt"));
    }

    @Test
    void reportsUnreadableClassListAndUnwritableSpec() throws Exception
    {
        // A missing class list fails before any spec file is created.
        assertEquals(255, run("-cl", "missing.txt", "-o", "out.spec"));
        assertTrue(output.contains("Error reading class list."), output);
        assertFalse(Files.exists(dir.resolve("out.spec")));

        Files.createDirectory(dir.resolve("folder"));
        // A directory as output path makes writing fail; only the message is checked.
        run("-c", "java.lang.Runnable", "-o", "folder");
        assertTrue(output.contains("Error writing class spec file: "), output);
    }
}
