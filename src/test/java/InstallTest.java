/*
 * Tests the installer in two ways: most tests launch it as a separate java process, and the rest
 * call the static helpers of install directly in this JVM. For a launched run, start sets the
 * classpath and working folder to a given folder and gives the child its own user.home. run then
 * writes the answer to standard input, closes it, waits through finish and reads everything
 * printed from a log file named after the home folder. Each launched run therefore needs its own
 * home folder. The GUI test drives the real dialogs with the xdotool command, so it needs a
 * display and that tool.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each job test runs the built installer as a user does: a child java from the folder that holds
// install.class and data.tar, with its own home folder and the answer on standard input.
public class InstallTest
{
  /**
   * Absolute because children run with another working directory, and this path is also matched
   * inside expected script texts.
   */
  static final File classes = new File("target/classes").getAbsoluteFile();
  /**
   * Holds the expected server.sh texts: servermem.sh when the shipped folder has no java runtime,
   * serverold.sh when it has one.
   */
  static final File templates = new File("stubs/payload").getAbsoluteFile();

  /**
   * A fresh folder per test that holds every home, destination and log, and is removed afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // ---------------------------------------------------------------------------
  static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  static void write(File file, String text) throws Exception
  {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  // What a child run from this home folder prints goes to a file beside it.
  static File log(File home)
  {
    // For example, home /t/home logs to /t/home.out, which is outside the home folder, so
    // assertNothingCreated never counts it.
    return new File(home.getParentFile(), home.getName() + ".out");
  }

  static Process start(File dir, File home, String... args) throws Exception
  {
    // Uses the same JDK as the test JVM, and the user.home override keeps the default install
    // folder inside the temporary folder.
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Duser.home=" + home, "-cp", dir.getPath(), "install"));
    cmd.addAll(Arrays.asList(args));
    // Error output is merged into the log, so run returns both streams as one string.
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(log(home)).start();
  }

  static int finish(Process pr) throws Exception
  {
    // Waits at most 60 seconds and kills a hung child before failing, so it cannot outlive the
    // test.
    if (!pr.waitFor(60, TimeUnit.SECONDS))
    {
      pr.destroyForcibly();
      fail("did not end");
    }
    return pr.exitValue();
  }

  // Runs the installer to its end with the answer (null: none) and returns what it printed.
  static String run(File dir, File home, String answer, String... args) throws Exception
  {
    Process pr = start(dir, home, args);
    // The stream is closed even when there is no answer, so the child reads end of input instead
    // of blocking.
    try (OutputStream in = pr.getOutputStream())
    {
      if (answer != null) in.write(answer.getBytes(StandardCharsets.UTF_8));
    }
    // A nonzero exit fails before the log is read, so even the run in noAnswerEndsInError must
    // exit with 0.
    assertEquals(0, finish(pr));
    return read(log(home));
  }

  static String defaultFolder(String out)
  {
    // Takes the text between "default [" (9 characters long) and the next "]):". For example,
    // "(default [/h/app]):" gives "/h/app".
    int i = out.indexOf("default [");
    return out.substring(i + 9, out.indexOf("]):", i));
  }

  // The home folder holds nothing but what Java itself keeps there (dot folders).
  static void assertNothingCreated(File home)
  {
    // home.list() gives only top-level names, so only the first level is checked.
    for (String name : home.list()) assertTrue(name, name.startsWith("."));
  }

  static void xdotool(String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(Arrays.asList("xdotool"));
    cmd.addAll(Arrays.asList(args));
    // The command list is the failure message, so it shows which step failed, and finish caps each
    // step at 60 seconds.
    assertEquals(cmd.toString(), 0, finish(new ProcessBuilder(cmd).redirectErrorStream(true).start()));
    Thread.sleep(2000); // a dialog takes keys only a while after it shows
  }

  // ---------------------------------------------------------------------------
  @Test
  public void consoleInstallWritesScripts() throws Exception
  {
    File dest = new File(tmp.getRoot(), "dest");
    String d = dest.getPath();
    // The answer is the path plus a newline, and dest does not exist yet, so the installer has to
    // create it.
    String out = run(classes, tmp.newFolder("home"), d + "\n");

    File server = new File(dest, "server.sh");
    // target/classes has no java folder, so the template without a bundled runtime is expected.
    assertEquals(read(new File(templates, "servermem.sh")), read(server));
    assertTrue(server.canExecute());
    assertTrue(new File(dest, "eturnal").isDirectory());
    assertEquals(d + "/server.sh " + d + "\n", read(new File(dest, "startserver.sh")));
    assertEquals(d + "/server.sh " + d + " start\n", read(new File(dest, "startservice.sh")));
    assertEquals(d + "/server.sh " + d + " stop\n", read(new File(dest, "stopservice.sh")));
    // Without a bundled runtime the script calls plain java, whereas bundledRuntimeIsCopiedAndUsed
    // expects the copied runtime path.
    assertEquals("java -cp " + d + "/xmlsender/xmlsender.jar xmlsender instsrv\n", read(new File(dest, "confservice.sh")));
    String rem = read(new File(dest, "remservice.sh"));
    // Only the prefix and suffix are fixed, so the name in between is not checked.
    assertTrue(rem, rem.startsWith("rm -f /etc/init.d/") && rem.endsWith(" && echo auto-start on reboot removed\n"));
    assertTrue(new File(dest, "stopservice.sh").canExecute());
    // The archives must be unpacked and then removed, not left in the destination.
    assertFalse(new File(dest, "data.tar").exists());
    assertFalse(new File(dest, "eturnal-1.12.0-linux-glibc-x64.tar").exists());
    for (String name : dest.list()) assertFalse(name, name.endsWith(".bat"));
    // Each script must appear in the printed instructions with sudo, for example "[sudo
    // /t/dest/startserver.sh]".
    for (String script : new String[] { "startserver", "startservice", "stopservice", "confservice" })
      assertTrue(out, out.contains("[sudo " + d + "/" + script + ".sh]"));
  }

  @Test
  public void oemCodeChangesTheDefaultFolder() throws Exception
  {
    File home = tmp.newFolder("home");
    // With no answer the run still prints its default-folder prompt and exits with 0, which is all
    // that is needed here.
    String plain = defaultFolder(run(classes, tmp.newFolder("plainhome"), null));
    // An empty line accepts the default, so this install lands in the default folder itself.
    String oem = defaultFolder(run(classes, home, "\n", "ozc"));
    // Only the last path parts are compared, because the two runs use different homes.
    assertNotEquals(new File(plain).getName(), new File(oem).getName());
    assertEquals(new File(home, new File(oem).getName()).getPath(), oem);
    assertTrue(new File(oem, "server.sh").isFile());
  }

  @Test
  public void vncInstallsThenUpdates() throws Exception
  {
    File dest = new File(tmp.getRoot(), "vnc");
    String d = dest.getPath();
    String first = run(classes, tmp.newFolder("home"), d + "\n", "vnc");
    // Unless the test runs as root, vnc mode must refuse and create nothing, and the rest of the
    // test is skipped.
    if (!System.getProperty("user.name").equals("root"))
    {
      assertTrue(first, first.contains("You must be 'root'"));
      assertFalse(dest.exists());
      return;
    }
    assertTrue(first, first.contains("scripts/install.sh stand-in: " + d + "/scripts"));
    // xmlsender here only echoes its arguments, so this line proves it was called with
    // instsrvnogui.
    assertTrue(first, first.contains("xmlsender stand-in: instsrvnogui"));
    assertTrue(first, first.contains(" installed in [" + d + "]."));

    // Overwriting the script proves the update rewrites it rather than keeping the old file.
    write(new File(dest, "startservice.sh"), "old");
    // newFolder fails on a name that already exists, so the second run needs another home, which
    // also keeps the first log.
    String second = run(classes, tmp.newFolder("home2"), d + "\n", "vnc");
    assertTrue(second, second.contains("The install directory exists, the software will be updated"));
    assertTrue(second, second.contains(" updated in [" + d + "]"));
    assertFalse(second, second.contains(" installed in ["));
    assertEquals(d + "/server.sh " + d + " start\n", read(new File(dest, "startservice.sh")));
  }

  @Test
  public void bundledRuntimeIsCopiedAndUsed() throws Exception
  {
    File ship = tmp.newFolder("ship");
    // A private copy of the build, so adding java/bin does not change what the other tests run.
    for (File f : classes.listFiles()) Files.copy(f.toPath(), new File(ship, f.getName()).toPath());
    new File(ship, "java/bin").mkdirs();
    // Only the bytes are compared after copying, so any text can mark the file.
    write(new File(ship, "java/bin/java"), "runtime");

    File dest = new File(tmp.getRoot(), "dest");
    run(ship, tmp.newFolder("home"), dest + "\n");
    assertEquals("runtime", read(new File(dest, "java/bin/java")));
    assertEquals(read(new File(templates, "serverold.sh")), read(new File(dest, "server.sh")));
    assertTrue(read(new File(dest, "confservice.sh")).startsWith(dest + "/java/bin/java -cp "));
  }

  @Test
  public void guiInstallsAndCancels() throws Exception
  {
    File dest = new File(tmp.getRoot(), "dest");
    Process pr = start(classes, tmp.newFolder("home"), "gui");
    // If any xdotool step fails, the finally kills the child, so no dialog is left open.
    try
    {
      // The anchored pattern matches only a window titled exactly Install.
      xdotool("search", "--sync", "--onlyvisible", "--name", "^Install$");
      xdotool("type", dest.getPath());
      xdotool("key", "Return");
      xdotool("search", "--sync", "--onlyvisible", "--name", "^Success!$");
      xdotool("key", "Return");
      assertEquals(0, finish(pr));
    }
    finally { pr.destroyForcibly(); }
    assertTrue(new File(dest, "server.sh").isFile());

    File home = tmp.newFolder("cancelhome");
    pr = start(classes, home, "gui");
    try
    {
      xdotool("search", "--sync", "--onlyvisible", "--name", "^Install$");
      // Escape cancels the dialog, which must still give exit code 0 and leave the home folder
      // untouched.
      xdotool("key", "Escape");
      assertEquals(0, finish(pr));
    }
    finally { pr.destroyForcibly(); }
    assertNothingCreated(home);
  }

  @Test
  public void noAnswerEndsInError() throws Exception
  {
    File home = tmp.newFolder("home");
    String out = run(classes, home, null);
    // When input ends with no answer, the installer prints an error text, yet still exits with 0.
    assertTrue(out, out.contains("Error="));
    assertNothingCreated(home);
  }

  // ---------------------------------------------------------------------------
  @Test
  public void installPathIsDecoded()
  {
    // Both %20 and + become spaces, and %25 becomes a literal percent sign, so "100%" shows the
    // text is decoded only once.
    assertEquals("/my dir/100%/a b", install.replaceBadWebSymbols("/my%20dir/100%25/a+b"));
  }

  @Test
  public void copyAndDeleteFiles() throws Exception
  {
    File src = tmp.newFile("src");
    write(src, "new");
    File target = tmp.newFile("target");
    write(target, "old");
    // A missing source gives false.
    assertFalse(install.CopyFile(new File(tmp.getRoot(), "missing").getPath(), target.getPath(), false));
    // With true and an existing target the copy is refused and the old text stays.
    assertFalse(install.CopyFile(src.getPath(), target.getPath(), true));
    assertEquals("old", read(target));
    assertTrue(install.CopyFile(src.getPath(), target.getPath(), false));
    assertEquals("new", read(target));

    File tree = tmp.newFolder("tree", "a", "b");
    new File(tree, "leaf").createNewFile();
    // It must delete non-empty folders two levels deep that contain a file.
    assertTrue(install.DeleteRecursive(new File(tmp.getRoot(), "tree")));
    assertFalse(new File(tmp.getRoot(), "tree").exists());
  }

  @Test
  public void fontsScaleUnlessFactorIsNearOne()
  {
    // UIManager fonts are global to this JVM, so this expects no earlier test to have scaled them.
    // 1.005 counts as no change, and 1.5 turns 12 into 18.
    assertEquals(12, UIManager.getFont("Label.font").getSize());
    install.IncreaseGlobalFonts(1.005);
    assertEquals(12, UIManager.getFont("Label.font").getSize());
    install.IncreaseGlobalFonts(1.5);
    assertEquals(18, UIManager.getFont("Label.font").getSize());
  }
}
