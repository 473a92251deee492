/*
 * Runs MSI_Director end to end, each case in a fresh JVM that uses a package copied into a temp
 * folder, and feeds it button codes on standard input. Each test first calls layout to set the
 * product, full name and target folder, then calls install or run, which return the child's merged
 * console output and fail the test unless the child exits with 0 within 60 seconds. Checks fall on
 * that output, on files under the target folder, and on the file named by STUBS_LOG, which
 * assertLogged polls. Probe and Vista are extra entry points that the child loads from the test
 * classes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs MSI_Director as the installer toolkit does: its own process, started from '/', with the
// tmp/ folder of an installer package on its class path and the answers to its dialogs on its
// standard input.
class MSI_DirectorTest
{
   /**
    * JUnit creates this folder for each test and deletes it afterwards; pkg and target are
    * reassigned by every layout call, so a test that calls layout again works on a fresh copy.
    */
   @TempDir
   Path dir;
   /**
    * The tmp subfolder goes on the child's class path and the source subfolder is passed as -src.
    */
   Path pkg;
   /**
    * Sibling of pkg, for example "package dir123" gives "package dir123_target"; layout never
    * creates it, so the tests that expect no install check that it does not exist.
    */
   Path target;

   // Lays out the sample package with the stand-ins in a temp folder, with its own properties. The
   // folder's name has a space, as a user's folder may.
   private void layout(String product, String productFullName) throws Exception
   {
      // Resolved against this JVM's working directory now, because the child runs from '/' and
      // could not resolve a relative path.
      Path sample = Paths.get("stubs/package").toAbsolutePath();
      // The prefix gets a random suffix, so several layouts in one test don't collide.
      pkg = Files.createTempDirectory(dir, "package dir");
      target = pkg.resolveSibling(pkg.getFileName() + "_target");
      // Files.walk yields the sample folder first and each folder before its contents, so every
      // directory is created before the files inside it are copied.
      try(Stream<Path> files = Files.walk(sample))
      {
         // The cast lets the for-each loop use the stream's iterator, so the checked IOException
         // from Files.copy propagates instead of having to be caught inside a lambda.
         for(Path file : (Iterable<Path>) files.filter(f -> !f.toString().endsWith(".jar"))::iterator)
         {
            // The first walked path is the sample root itself, which relativizes to an empty path
            // and resolves to pkg, which already exists; REPLACE_EXISTING keeps that copy from
            // failing.
            Files.copy(file, pkg.resolve(sample.relativize(file).toString()),
                       StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
         }
      }
      // Written after the copy so it replaces any properties file in the sample, and each test
      // chooses the names that the dialog texts show.
      Files.writeString(pkg.resolve("tmp/MIPModelSim.properties"), "product=" + product + "\nproductVersion=1.0\n"
                        + "productFullName=" + productFullName + "\ntargetPath=" + target + "\n");
   }

   private String run(Map<String, String> env, String answers, String... javaArgs) throws Exception
   {
      // Uses the running JDK's java binary; on the class path come the main classes, then the test
      // classes, then the package's tmp folder, where the child finds its dialog resources and
      // properties.
      List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-cp", Paths.get("target/classes").toAbsolutePath() + File.pathSeparator
                + Paths.get("target/test-classes").toAbsolutePath() + File.pathSeparator + pkg.resolve("tmp") + "/"));
      // Added after -cp, so javaArgs can hold -D options ahead of the main class name, as in
      // install("4\n", "-Dmsitk.version=2.5").
      command.addAll(List.of(javaArgs));
      // Standard error is merged into the output, so error messages appear in the returned text
      // and in failure messages.
      ProcessBuilder pb = new ProcessBuilder(command).directory(new File("/")).redirectErrorStream(true);
      pb.environment().put("STUBS_LOG", pkg.resolve("stubs.log").toString());
      pb.environment().put("PATH", Paths.get("stubs/bin").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
      // Applied last, so a test's values override the inherited environment and the two entries
      // set above.
      pb.environment().putAll(env);
      Process p = pb.start();
      p.getOutputStream().write(answers.getBytes(StandardCharsets.UTF_8));
      // Closing standard input ends the answers, so a dialog read past the last one gets end of
      // stream.
      p.getOutputStream().close();
      // Reading all output before waiting keeps the child from blocking on a full pipe.
      String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // waitFor returns false if the child is still running after 60 seconds, which fails the
      // test.
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue(), output);
      return output;
   }

   private String install(String answers, String... javaArgs) throws Exception
   {
      List<String> args = new ArrayList<String>(List.of(javaArgs));
      // The main class and -src go after the caller's JVM options.
      args.addAll(List.of("MSI_Director", "-src", pkg.resolve("source").toString()));
      return run(Map.of(), answers, args.toArray(new String[0]));
   }

   // The director waits for some of the programs it launches and not for others, so the stand-ins'
   // log is read until it holds the line.
   private void assertLogged(String line) throws Exception
   {
      Path log = pkg.resolve("stubs.log");
      // Polls up to 100 times at 100 ms, about ten seconds, and stops early once the line appears;
      // the log may not exist yet.
      for(int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains(line)); i++)
      {
         Thread.sleep(100);
      }
      // Repeats the check so that a timeout fails with the missing line as its message.
      assertTrue(Files.exists(log) && Files.readString(log).contains(line), line);
   }

   @Test
   void installsTheSourceAndOffersTheLicenseWizard() throws Exception
   {
      layout("modelsim", "modelsim 1.0 sample");
      // Button codes are 1 << index in DirectorHelper's name table: 4 is Next, 8 Yes, 16 No, 64
      // Cancel, 2 Back, 256 Finish. Here the answers are Next at the welcome, Next on the install
      // page and No to the driver question.
      String out = install("4\n4\n16\n");
      assertTrue(Files.isRegularFile(target.resolve("readme.txt")));
      assertTrue(Files.isRegularFile(target.resolve("docs/guide.txt")));
      assertFalse(Files.exists(target.resolve("postinstall.bat")));
      assertFalse(Files.exists(target.resolve("desktopShortcut.bat")));
      assertTrue(out.contains("modelsim Setup Complete"), out);
      assertTrue(out.contains("Setup will now launch the modelsim License Wizard"), out);
      assertLogged(target + "/win32/wizard.exe");
   }

   @Test
   void cancelAtTheWelcomeGoesBackOrQuits() throws Exception
   {
      layout("modelsim", "modelsim 1.0 sample");
      // Cancel at the welcome, Back, Cancel again, then Finish to quit.
      String out = install("64\n2\n64\n256\n");
      // A split with limit -1 gives one more piece than there are matches, so 3 means the text
      // appeared exactly twice.
      assertEquals(3, out.split("Cancelling The Setup Process", -1).length, out);
      assertEquals(3, out.split("Welcome to modelsim 1.0 sample", -1).length, out);
      assertFalse(Files.exists(target));
   }

   @Test
   void anOlderInstallerFailsTheVersionCheck() throws Exception
   {
      layout("modelsim", "modelsim 1.0 sample");
      String out = install("4\n", "-Dmsitk.version=2.5");
      assertTrue(out.contains("Install Failed."), out);
      assertTrue(out.contains("An incompatable version of the Mentor Graphics Installer exists"), out);
      assertFalse(Files.exists(target));
   }

   @Test
   void noAnswerAtTheWelcomeReportsMissingResources() throws Exception
   {
      layout("modelsim", "modelsim 1.0 sample");
      // With no input, the first read hits end of stream and the dialog returns -1.
      assertTrue(install("").contains("Could not locate custom resources needed to display dialogs."));
   }

   @Test
   void cancelOnTheInstallPageExits() throws Exception
   {
      layout("modelsim", "modelsim 1.0 sample");
      // The install page offers Next and Cancel (68 = 64 + 4), so 64 stops before any copying.
      String out = install("4\n64\n");
      assertTrue(out.contains("Target: " + target), out);
      assertFalse(out.contains("Install Hardware Security Key Driver"), out);
      assertFalse(out.contains("Setup Complete"), out);
      assertFalse(Files.exists(target));
   }

   @Test
   void splashAndPleaseWaitShowTheirImages() throws Exception
   {
      layout("modelsim", "modelsim 1.0 sample");
      // Image dialogs print their path and return without reading input, so no answers are needed.
      assertTrue(run(Map.of(), "", "MSI_Director").contains("[image modelsim_win/splash.png]"));
      assertTrue(run(Map.of(), "", "MSI_Director", "-wait").contains("[image modelsim_win/pleasewait.png]"));
   }

   @Test
   void hardwareKeyDriversThenRebootOrNot() throws Exception
   {
      layout("modelsim", "modelsim 1.0 sample");
      install("4\n4\n8\n8\n");
      assertLogged("pcls/dongle_setup.exe -type 9");
      assertLogged("/MSI_Director.jar -wait");
      assertLogged("bin/msi_rb32.exe -silent");

      layout("modelsim", "modelsim 1.0 sample");
      // Vista's main sets os.name before calling the director; the fourth code, 16, declines the
      // reboot, which produces the reminder text.
      String out = run(Map.of("PROCESSOR_ARCHITECTURE", "x86"), "4\n4\n8\n16\n",
                       "MSI_DirectorTest$Vista", "-src", pkg.resolve("source").toString());
      assertLogged("msiexec.exe /i " + target + "\\drivers\\dallas401.msi /qn /norestart");
      assertFalse(Files.readString(pkg.resolve("stubs.log")).contains("invalid command line"));
      assertTrue(out.contains("Please make sure to run the modelsim License Wizard after rebooting the machine."), out);

      layout("modelsim64", "modelsim64 1.0 sample");
      out = install("4\n4\n8\n16\n");
      assertTrue(out.contains("Setup for modelsim64 will be complete after reboot."), out);
   }

   @Test
   void licenseWizardFollowsTheEdition() throws Exception
   {
      // The edition in the full name picks the wizard folder; for Starter the driver question is
      // skipped, so two answers are enough.
      layout("modelsim", "modelsim PE 1.0");
      install("4\n4\n16\n");
      assertLogged(target + "/win32pe/wizard.exe");

      layout("modelsim", "modelsim Starter 1.0");
      String out = install("4\n4\n");
      assertFalse(out.contains("Install Hardware Security Key Driver"), out);
      assertLogged(target + "/win32pe_starter/wizard.exe");
   }

   @Test
   void sixtyFourBitCheckReadsTheEnvironment() throws Exception
   {
      layout("modelsim", "modelsim 1.0 sample");
      assertTrue(run(Map.of("PROCESSOR_ARCHITECTURE", "x86"), "", "MSI_DirectorTest$Probe").contains("64-bit: false"));
      assertTrue(run(Map.of("PROCESSOR_ARCHITECTURE", "AMD64"), "", "MSI_DirectorTest$Probe").contains("64-bit: true"));
      // An x86 process that has PROCESSOR_ARCHITEW6432 set to AMD64 still counts as 64-bit.
      assertTrue(run(Map.of("PROCESSOR_ARCHITECTURE", "x86", "PROCESSOR_ARCHITEW6432", "AMD64"), "",
                     "MSI_DirectorTest$Probe").contains("64-bit: true"));
      assertTrue(run(Map.of("PROCESSOR_ARCHITECTURE", "x86"), "", "-Djava.io.tmpdir=" + pkg, "MSI_DirectorTest$Probe")
                 .contains("64-bit: false"));
      // With no override, the child inherits this JVM's environment.
      assertTrue(run(Map.of(), "", "MSI_DirectorTest$Probe").contains("64-bit: true"));
   }

   /**
    * Prints the static check's result so that the test can read it from the output.
    */
   public static class Probe
   {
      public static void main(String[] args)
      {
         System.out.println("64-bit: " + MSI_Director.isRunningOn64BitMachine());
      }
   }

   // Starts the director as on Vista. This JVM starts programs only while os.name names this
   // machine, so it starts one before os.name is set.
   public static class Vista
   {
      public static void main(String[] args) throws Exception
      {
         Runtime.getRuntime().exec("true").waitFor();
         // Set only after the process above has run.
         System.setProperty("os.name", "Windows Vista");
         MSI_Director.main(args);
      }
   }
}
