/*
 * Installs the application onto Windows or a Unix-like system from archives bundled on the
 * installer's classpath. main first records the OS and display mode in static flags and applies
 * OEM-specific names. It then asks for a target directory by Swing dialog or console, unpacks
 * data.tar there and writes start, stop and service scripts for the detected OS. The flags and
 * names set early in main are read later by writeLinuxScript, runApp, runCommand and AdjustFonts,
 * so main sets them before calling these helpers.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;

// ===============================================================================
public class install
{
  /**
   * True when the installer talks through Swing dialogs instead of the console; set from the first
   * argument, or forced on macOS when a display exists.
   */
  static boolean gui = false;
  /**
   * True for every os.name that lacks "Windows", macOS and SunOS included.
   */
  static boolean unixlinux = false;
  static boolean windows = false;
  /**
   * sunos and linux are kept mutually exclusive; if os.name contained both words, the SunOS check
   * runs later and wins.
   */
  static boolean sunos = false;
  static boolean linux = false;
  static boolean macos = false;
  /**
   * Set from GraphicsEnvironment before any Swing call, so no window is attempted on a machine
   * without a display.
   */
  static boolean headless = false;
	static String osname = null;   	
	/**
	 * Screen scale factor computed by AdjustFonts and used by showSplash for sizes; it stays 1.0
	 * when gui is off because AdjustFonts is then never called.
	 */
	static double capsfontkoef = 1.0;
  /**
   * Overridden by the OEM branches; also names the folder unpacked into the install directory that
   * is later moved to /Applications on macOS or deleted elsewhere.
   */
  static String appname = "CloudViewNMS";
  
  /**
   * Last path component of the suggested install directory.
   */
  static String defaultdir = "cloudviewj";
  /**
   * Used only in the sc delete line of winremserv.bat.
   */
  static String winservicename = "CloudViewJService";
  /**
   * Used only in the /etc/init.d path of the removal scripts.
   */
  static String scriptfilename = "cloudviewj_service";
  /**
   * Executable that wininstserv.bat runs with -ii once elevated.
   */
  static String winserviceexe = "cloudviewjservice.exe";   
  
  /**
   * Chosen from the arguments; when it is empty, no OEM branch matches and the defaults above
   * stay.
   */
  static String oemstring = "";
  /**
   * Set when the target directory already exists; it only changes the closing messages of the vnc
   * branch.
   */
  static boolean update = false;

  // ---------------------------------------------------------------------------
  public static void main(String[] args) 
  {  
	GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	headless = ge.isHeadlessInstance();
	if ( !headless )
    if ( args.length >= 1 && args[ 0 ].equalsIgnoreCase( "gui" ) ) gui = true;
    // Examples: "gui ozc" gives gui with OEM "ozc"; "ozc" alone gives OEM "ozc"; "gui" alone
    // leaves the OEM empty; with two arguments the second is always the OEM.
    if ( args.length >= 2 ) oemstring = args[ 1 ]; else if ( args.length >= 1 && !args[ 0 ].equalsIgnoreCase( "gui" ) ) oemstring = args[ 0 ];
    osname = System.getProperty("os.name"); 

    // Windows is detected by substring, so every other OS name takes the Unix branch.
    if (osname.indexOf("Windows") == -1)
    {
      unixlinux = true;

      if (osname.indexOf("Mac") != -1)
      {
        macos = true;
        if ( !headless ) gui = true; // mac must be with gui
      }
	  if (osname.indexOf("Linux") != -1)
      { 
        linux = true;
		sunos = false;
      }	  
	  if (osname.indexOf("SunOS") != -1)
      { 
        sunos = true;
		linux = false;
      }	  
    }
    else
    {
      unixlinux = false;
      windows = true;
	  sunos = false;
	  linux = false;
    }
		
	// Used only for the non-Windows default directory.
	String homedir = System.getProperty("user.home");	
	
    JWindow spl = null;   
	ImageIcon icon = null;
	JDialog topdialog = null;

	if ( gui )
	{
	  // AdjustFonts must run before showSplash, because the splash reads capsfontkoef for its size
	  // and font.
	  AdjustFonts();
      spl = showSplash("Wait, analyzing computer...");
	}
	
	// Console answers are read in one call into this buffer, so at most 1000 bytes are taken.
	byte input[] = new byte[1000];
	
    try
    {   
	  // //////////////OEMs
	  if (oemstring.equalsIgnoreCase("vnc") && linux)
	  {
		defaultdir = "xshellweb";
		String instdir = "/opt/" + defaultdir;
		appname = "MetacompXShellWeb";
        // The whoami output decides the root check; a null result from runCommand also ends the
        // program.
        Vector resp = runCommand("whoami", null);
        if (resp==null || resp.size()<1 || !((String)resp.elementAt(0)).equals("root"))
		{
            System.out.println("You must be 'root' to install this application");
			System.exit(0);
		}		
	  }	
	  
      // ////////////////
	  if (oemstring.equalsIgnoreCase("gnms"))
      {		
	    appname = "CloudViewNMS";
		defaultdir = "cloudviewj";
		winservicename = "CloudViewJService";
		scriptfilename = "cloudviewj_service";
		winserviceexe = "cloudviewjservice.exe";  
	  }
	  else if (oemstring.equalsIgnoreCase("ozc"))
      { 
		appname = "ZONUConnect";
		defaultdir = "zonuconnect";
		winservicename = "ZONUConnect_Service";
		scriptfilename = "cloudviewj_service";
		winserviceexe = "cloudviewjservice.exe";  		
	  }   
	  else if (oemstring.equalsIgnoreCase("jcn"))
	  {   
		appname = "J-Control";
		defaultdir = "j-control";
		winservicename = "J-Control_Service";
		scriptfilename = "cloudviewj_service";
		winserviceexe = "cloudviewjservice.exe";  		
	  }    		
	  
      // Default example: defaultdir "zonuconnect" with home /home/u gives /home/u/zonuconnect, or
      // c:\zonuconnect on Windows.
      String instdir;	  
	  // ////////////////

	  if (windows)
	  {
	    instdir = "c:\\" + defaultdir;
	  }
	  else
	  {
        instdir = homedir + File.separator + defaultdir;
	  }

	  if ( gui )
	  {  
        // The splash is always on top, so it is removed first or it would cover the input dialog.
        if ( spl != null ) { spl.setVisible( false ); spl.dispose(); spl = null; }
		icon = new ImageIcon("sysv.gif"); 	
        // An invisible always-on-top parent keeps the dialogs that follow above other windows.
        topdialog = new JDialog();
		topdialog.setAlwaysOnTop( true );
		instdir = (String)JOptionPane.showInputDialog(
                    topdialog,
                    "Installing " + appname + "\nEnter root directory (or 'cancel'):",  
                    "Install",
					JOptionPane.QUESTION_MESSAGE,
					icon,
					null,
					instdir);
		// Cancel returns null, and the program exits before anything is written.
		if (instdir==null) System.exit(0);			
        spl = showSplash( "Wait, installing..." );
	  }       
	  else 
	  {
        System.out.println("Enter destination folder ('Enter'-key for default ["+ instdir + "]):");
        // At end of input read returns -1, the String constructor throws and the outer catch ends
        // the program.
        int read = System.in.read(input);
        // The answer is trimmed, lowercased and has spaces turned into underscores, e.g. "/Opt/My
        // App" becomes "/opt/my_app"; an empty answer keeps the default.
        String answer = new String(input,0,read).trim().toLowerCase().replace(' ', '_');
        if (answer.length()!=0) instdir = answer;
        System.out.println("The destination folder will be=["+ instdir + "]");
	  }

	  // An existing directory switches to update mode, and the files below are then written over
	  // it.
	  File fdir = new File(instdir);
      if (!fdir.exists()) fdir.mkdirs(); else // create directories
	  {
		  System.out.println("The install directory exists, the software will be updated");
		  update = true;
	  }
	  
	  boolean usemyjava = false;
      // Directory holding install.class, i.e. where the installer runs from.
      String rootdir = getcurrdir();
	  
	  String javadir = rootdir + "/java";
      File fljava = new File(javadir);	  
	  
	  // A java folder shipped next to the installer is copied on Linux and SunOS; usemyjava then
	  // makes the scripts call instdir/java/bin/java.
	  if (!windows && !macos && fljava.exists())
	  { 
		System.out.println("copying java from [" + javadir + "] to [" + instdir + "]");
		// runApp hands this string to Runtime.exec(String), which splits it at whitespace into
		// arguments.
		runApp("cp", "-r " + javadir + " " + instdir);
	    usemyjava = true;	
	  }
	  	  
	  // ------- extract data.tar
      System.out.println("Extracting data.tar...");
	  String datatarpath = instdir + File.separator + "data.tar";
	  String tarexepath = instdir + File.separator + "tar.exe";
	  // Copies the data.tar classpath resource; extractFile leaves an existing target untouched,
	  // and the archive is deleted after unpacking, so a rerun extracts it again.
	  extractFile("data.tar", datatarpath);

      if (windows)
	  {
  	    // runApp runs a path containing tar.exe directly instead of through cmd /C.
  	    extractFile("tar.exe", tarexepath);
	  }
	  
	  if (windows)
	  {
         runApp(tarexepath, "-xf " + datatarpath + " -C " + instdir);		
 	  }	  
	  else   // unixlinux
	  {
		// unpack data.tar
	    runApp("tar", "-xf " + datatarpath + " -C " + instdir);
		
	    // -------------------- unpack eturnal server software
	    runApp("tar", "-xf " + instdir + "/eturnal-1.12.0-linux-glibc-x64.tar" + " -C " + instdir);
	    // The archive name is fixed, so it must match the file packed inside data.tar or this
	    // extraction fails.
	    runApp("rm", "-f " + instdir + "/eturnal-1.12.0-linux-glibc-x64.tar"); // delete archive
		
	    // The unpacked helper scripts need the executable bit to be run directly.
	    File fl;
	    fl = new File(instdir+"/startvoice.sh");
	    fl.setExecutable( true );		
	    fl = new File(instdir+"/allowports.sh");
	    fl.setExecutable( true );		
	    fl = new File(instdir+"/closeports.sh");
	    fl.setExecutable( true );		
	  }

      System.out.println("done extracting directory structure from data.tar");
	  DeleteFile(datatarpath);					  
		  
      // server.sh comes from serverold.sh with the bundled JVM or on macOS, otherwise from
      // servermem.sh; failifexist false overwrites server.sh on update.
      if (macos || usemyjava)
	  { 
		CopyFile(instdir + File.separator + "serverold.sh",instdir + File.separator + "server.sh", false);			
	  }
	  else
	  {
		CopyFile(instdir + File.separator + "servermem.sh",instdir + File.separator + "server.sh", false);		  
	  }
	  if (windows)	
	  {
	    CopyFile(instdir + File.separator + "servermem.bat",instdir + File.separator + "server.bat", false);  	
	  }	
	  // DeleteFile ignores missing files, so all three templates are cleared on every OS whether
	  // or not they were used.
	  DeleteFile(instdir + File.separator + "servermem.sh");
	  DeleteFile(instdir + File.separator + "serverold.sh");
	  DeleteFile(instdir + File.separator + "servermem.bat");
		
	  String scriptpath;
	  String contents;
		
	  if (windows)
	  {
		// For each script the other OS's variant is deleted first, so the directory holds one set.
		DeleteFile(instdir + "\\confservice.sh");	
		DeleteFile(instdir + "\\confservicenogui.sh");	
		scriptpath = instdir + "\\wininstserv.bat"; 
		// Hybrid file read by both cmd and JScript: as a batch file it tests admin rights by
		// accessing the system config through cacls, and if that fails reruns itself under cscript
		// as JScript, whose ShellExecute with the "runas" verb relaunches cmd on the same file
		// elevated; the elevated run reaches the admin-tasks lines.
		contents = 	  "@if (1==1) @if(1==0) @ELSE\n"
                          + "@echo off&SETLOCAL ENABLEEXTENSIONS\n"
				          + ">nul 2>&1 \"%SYSTEMROOT%\\system32\\cacls.exe\" \"%SYSTEMROOT%\\system32\\config\\system\"||(\n"
				          + "cscript //E:JScript //nologo \"%~f0\"\n"
				          + "@goto :EOF\n"
                          + ")\n"
						+ "echo.Performing admin tasks...\n"
						+ "\"" + instdir + "\\" + winserviceexe + "\"" + " -ii\n"
					    + "@goto :EOF\n"
                        + "@end @ELSE\n"
				        + "ShA=new ActiveXObject(\"Shell.Application\")\n"
				        + "ShA.ShellExecute(\"cmd.exe\",\"/c \\\"\"+WScript.ScriptFullName+\"\\\"\",\"\",\"runas\",5);\n"
				        + "@end";	 
		// writeLinuxScript also writes batch files; it only skips the chmod on Windows.
		writeLinuxScript(scriptpath, contents);
	  }	   
	  else     
	  {		
		DeleteFile(instdir + "/wininstserv.bat");
		scriptpath = instdir + "/confservicenogui.sh"; 
		contents = "java -cp " + instdir + "/xmlsender/xmlsender.jar xmlsender instsrvnogui";
        // The prefix works because contents begins with "java", e.g.
        // /home/u/cloudviewj/java/bin/java -cp /home/u/cloudviewj/xmlsender/xmlsender.jar
        // xmlsender instsrvnogui.
        if (macos || usemyjava) contents = instdir + "/java/bin/" + contents;
		writeLinuxScript(scriptpath, contents);

		scriptpath = instdir + "/confservice.sh"; 
		contents = "java -cp " + instdir + "/xmlsender/xmlsender.jar xmlsender instsrv";
        if (macos || usemyjava) contents = instdir + "/java/bin/" + contents;
		writeLinuxScript(scriptpath, contents);
	  }	  
		
	  if (windows)
	  {
		DeleteFile(instdir + "\\remservicenogui.sh");
		DeleteFile(instdir + "\\remservice.sh");
		scriptpath = instdir + "\\winremserv.bat"; 
		// Same elevation wrapper as wininstserv.bat; here the elevated part removes the service
		// with sc delete.
		contents = 	  "@if (1==1) @if(1==0) @ELSE\n"
                          + "@echo off&SETLOCAL ENABLEEXTENSIONS\n"
				          + ">nul 2>&1 \"%SYSTEMROOT%\\system32\\cacls.exe\" \"%SYSTEMROOT%\\system32\\config\\system\"||(\n"
				          + "cscript //E:JScript //nologo \"%~f0\"\n"
				          + "@goto :EOF\n"
                          + ")\n"
						+ "echo.Performing admin tasks...\n"
						+ "sc delete " + winservicename + "\n"
					    + "@goto :EOF\n"
                        + "@end @ELSE\n"
				        + "ShA=new ActiveXObject(\"Shell.Application\")\n"
				        + "ShA.ShellExecute(\"cmd.exe\",\"/c \\\"\"+WScript.ScriptFullName+\"\\\"\",\"\",\"runas\",5);\n"
				        + "@end";	 
		writeLinuxScript(scriptpath, contents);
	  }	   
	  else
	  {	
		DeleteFile(instdir + "/winremserv.bat");
		scriptpath = instdir + "/remservicenogui.sh"; 
		// Both removal scripts get identical contents.
		contents = "rm -f /etc/init.d/" + scriptfilename + " && echo auto-start on reboot removed";
		writeLinuxScript(scriptpath, contents);

		scriptpath = instdir + "/remservice.sh"; 
		contents = "rm -f /etc/init.d/" + scriptfilename + " && echo auto-start on reboot removed";
		writeLinuxScript(scriptpath, contents);
	  }	   
		
	  if (windows)
	  {
		DeleteFile(instdir + "\\startserver.sh");
		DeleteFile(instdir + "\\startservice.sh");
		DeleteFile(instdir + "\\server.sh");
		scriptpath = instdir + "\\startserver.bat"; 
		// startserver.bat passes the install directory to server.bat as its argument.
		contents = instdir + "\\server.bat " + instdir;
		writeLinuxScript(scriptpath, contents);

		scriptpath = instdir + "\\startservice.bat"; 
		// Launches the JVM directly, headless, with a fixed 1024 MB heap, native library path
		// web\jogl and a ';'-separated wildcard classpath; lll is the main class and receives
		// "Srv:" plus the install directory.
		contents = "java -noverify -Djava.awt.headless=true -Xms1024M -Xmx1024M -Djava.library.path=" + instdir 
			   		+ "\\web\\jogl" + " -cp " + instdir + "\\lib\\*;" + instdir + "\\web\\jogl" 
					+ "\\* lll Srv:" + instdir;
		writeLinuxScript(scriptpath, contents);
	  }	   
	  else
	  {
		DeleteFile(instdir + "/startserver.bat");
		DeleteFile(instdir + "/startservice.bat");
		DeleteFile(instdir + "/server.bat");
		scriptpath = instdir + "/startserver.sh"; 
		contents = instdir + "/server.sh " + instdir;
		writeLinuxScript(scriptpath, contents);

		scriptpath = instdir + "/startservice.sh"; 
		// Same server.sh call as startserver.sh, plus a "start" argument.
		contents = instdir + "/server.sh " + instdir + " start";
		writeLinuxScript(scriptpath, contents);
	  }	   	
		
	  if (windows)
	  {
		DeleteFile(instdir + "\\stopservice.sh");
		scriptpath = instdir + "\\stopservice.bat"; 
		// Same command line as startservice.bat with a trailing "stop" argument.
		contents = "java -noverify -Djava.awt.headless=true -Xms1024M -Xmx1024M -Djava.library.path=" + instdir 
			   		+ "\\web\\jogl" + " -cp " + instdir + "\\lib\\*;" + instdir + "\\web\\jogl" 
					+ "\\* lll Srv:" + instdir + " stop";
		writeLinuxScript(scriptpath, contents);
	  }	   
	  else
 	  {
		DeleteFile(instdir + "/stopservice.bat");
		scriptpath = instdir + "/stopservice.sh"; 
		contents = instdir + "/server.sh " + instdir + " stop";
		writeLinuxScript(scriptpath, contents);	

	  }	   	  
		
	  if (!windows)
	  {
	    File fl;
	    // CopyFile writes through a plain stream, so a newly created server.sh does not get the
	    // template's executable bit; it is set here.
	    fl = new File(instdir+"/server.sh");
		if (fl.exists()) fl.setExecutable( true );		
	    fl = new File(instdir+"/service.sh");
		if (fl.exists()) fl.setExecutable( true );		
	  }

      System.out.println("*** Successfully installed software ***");	
			
	  if (windows)
	  {
         System.out.println(" 1. To start server  with    GUI [" + instdir + "\\startserver.bat]");			  
         System.out.println(" 2. To start service without GUI [" + instdir + "\\startservice.bat]");			  
         System.out.println(" 3. To stop  server/service      [" + instdir + "\\stopservice.bat]");	
         System.out.println(" 4. To configure auto-start on reboot [" + instdir + "\\wininstserv.bat]");	
	  }
	  else  // unixlinux
      {
	    // The vnc OEM unpacks scripts.tgz, runs its install.sh, then configures the boot service,
	    // echoing each command's output.
	    if (oemstring.equalsIgnoreCase("vnc") )
		{
  	      // copy scripts 

  	      Vector resp = runCommand("tar zxf " + instdir + "/scripts.tgz" + "  -C " + instdir, null);
          if (resp != null) for (int i=0;i<resp.size();i++) System.out.println((String)resp.elementAt(i));	
			
		  resp = runCommand(instdir + "/scripts/install.sh " + instdir + "/scripts", null);
          if (resp != null) for (int i=0;i<resp.size();i++) System.out.println((String)resp.elementAt(i));		
		  
		  resp = runCommand(instdir + "/confservicenogui.sh", null);
          if (resp != null) for (int i=0;i<resp.size();i++) System.out.println((String)resp.elementAt(i));	

		  // A fresh install prints setup steps; an update only asks for a reboot.
		  if ( !update )
		  {
             System.out.println(" 1. " + appname + " installed in [" + instdir + "].");	 			  
             System.out.println(" 2. After reboot the service will start automatically, however do NOT reboot yet.");
  	      	 System.out.println(" 3. Start the service NOW: run as root [" + instdir + "/startservice.sh].");			  
  	      	 System.out.println("    to setup the LICENSE PASSWORD because it will not run without it.");	
             System.out.println("    Login with web browser to 'http://127.0.0.1' as 'Admin', reconfigure");	 	 
             System.out.println("    web server to HTTPS and set a new 'Admin' password.");	 	 		  			  
             System.out.println(" 4. After you performed [3], you may reboot to have fully functioning system.");			  
		  }
		  else
		  {
			  // ONLY UPGRADE, reboot and service will start automatically
             System.out.println(appname + " updated in [" + instdir + "], reboot now and service will start automatically.");	 			  
		  }
        }
		else // another oem
		{
          System.out.println(" 1. To start server  with    GUI [sudo " + instdir + "/startserver.sh]");			  
          System.out.println(" 2. To start service without GUI [sudo " + instdir + "/startservice.sh]");			  
          System.out.println(" 3. To stop  server/service      [sudo " + instdir + "/stopservice.sh]");			  
          System.out.println(" 4. To configure auto-start on   [sudo " + instdir + "/confservice.sh]");			  
		}
      }				
	  			
	  // On macOS with GUI, the app folder is moved into /Applications and its three .app bundles
	  // get start.sh launchers that run install-directory scripts through osascript with
	  // administrator privileges.
	  if (gui && macos)
	  {      
        if ( spl != null ) { spl.setVisible( false ); spl.dispose(); spl = null; }
        spl = showSplash( "Wait, copying system files..." );

      	// This relative path resolves against the working directory, not against rootdir.
      	File sourceFolder = new File("java");
      	File destinationFolder = new File(instdir + "/java");
        copyFolder(sourceFolder, destinationFolder);				
					
      	sourceFolder = new File(instdir + "/" + appname);
      	destinationFolder = new File("/Applications/" + appname);
        copyFolder(sourceFolder, destinationFolder);					
			  
        // Deleting the source after copying completes the move into /Applications.
        DeleteRecursive(sourceFolder); 			  
			  
		scriptpath = "/Applications/" + appname + "/" + appname + " Server - start here.app/Contents/MacOS/start.sh"; 
		contents = "#!/bin/sh\n"
		         + "/usr/bin/osascript -e 'do shell script " + "\"" + instdir + "/startserver.sh" + "\"" + " with administrator privileges'";   
		writeLinuxScript(scriptpath, contents);		
		
		scriptpath = "/Applications/" + appname + "/" + "Configure as boot daemon service.app/Contents/MacOS/start.sh"; 		
		contents = "#!/bin/sh\n"
		           + "/usr/bin/osascript -e 'do shell script " + "\"" + instdir + "/confservice.sh" + "\"" + " with administrator privileges'";   
		writeLinuxScript(scriptpath, contents);
		
		scriptpath = "/Applications/" + appname + "/" + "Uninstall " + appname + ".app/Contents/MacOS/start.sh"; 		
		contents = "#!/bin/sh\n"
		           + "/usr/bin/osascript -e 'do shell script " + "\"" + instdir + "/uninstall.sh" + "\"" + " with administrator privileges'";   
		writeLinuxScript(scriptpath, contents);			
		
		scriptpath = instdir + "/uninstall.sh"; 		
		// uninstall.sh stops the service, removes the boot entry, deletes both the install and
		// /Applications folders, then shows a dialog through an osascript heredoc.
		contents = "#!/bin/sh\n"
		            + instdir + "/stopservice.sh\n"		
		            + instdir + "/remservicenogui.sh\n"	
					+ "rm -rf " + instdir + "\n"
					+ "rm -rf /Applications/" + appname + "\n"
					+ "/usr/bin/osascript <<-EOF\n"
					+ "tell application \"System Events\"\n"
					+ "activate\n"
				 	+ "display dialog \"Uninstall completed!\"\n"
					+ "end tell\n"
					+ "EOF\n";					
		writeLinuxScript(scriptpath, contents);			
			
	  }
	  else
	  {	
		File sourceFolder = new File(instdir + "/" + appname);
		// Elsewhere the app folder from data.tar is not used and is removed; a missing folder
		// makes DeleteRecursive return false without notice.
		DeleteRecursive(sourceFolder); 			  
	  }		  

	}	
	catch ( Exception eer )
	{ 
       String mess = "Error=" + eer.getMessage();
       System.out.println( mess);	
	   if (gui)
	   {
          if ( spl != null ) { spl.setVisible( false ); spl.dispose(); spl = null; }	   
	      JOptionPane.showMessageDialog(topdialog, mess, "Error!", JOptionPane.ERROR_MESSAGE, icon);			   
	   }
	   System.exit(0);
    }	

    if (gui)
    {
      if ( spl != null ) { spl.setVisible( false ); spl.dispose(); spl = null; }		
	  JOptionPane.showMessageDialog(topdialog, "Installation completed successfully", "Success!", JOptionPane.INFORMATION_MESSAGE, icon);		 							
	}  	
	
    // System.exit ends the JVM even though the Swing windows created above would otherwise keep
    // the AWT event thread running.
    System.exit(0);
  } 
  
  /**
   * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
   * leaving the rest; a path that does not exist also yields false, and any exception maps to
   * false.
   */
  static boolean DeleteRecursive(File fileOrDirectory) 
  {
	try
    {
      if (fileOrDirectory.isDirectory()) 
	  {
        File[] children = fileOrDirectory.listFiles();
        for (int i=0; i<children.length; i++)
		{
		  if ( !DeleteRecursive(children[i]) ) return false;
		}
      }
      return fileOrDirectory.delete();
	}
	catch (Exception ee) { return false; }		
  }  

  /**
   * The delete result is ignored, so a missing file is a silent no-op.
   */
  static void DeleteFile(String filepath)
  {
	File df = new File(filepath);	 
    try 
    { 
      df.delete(); 
    }
    catch( Exception e ) {}	  
  }	  
        
  /**
   * Returns true only after a full copy; returns false when the source is missing, when the target
   * exists and failifexist is set, when the output cannot be opened, or on an I/O error mid-copy,
   * which leaves a partial output file.
   */
  static boolean CopyFile(String sourceName, String copyName, boolean failifexist ) 
  {  // do not delete the source file now
    InputStream source = null;
    try 
    {
      source = new FileInputStream(sourceName);
    } 
    catch (FileNotFoundException e) 
    {
      System.out.println("Error: Can't find file \"" + sourceName + "\".");
      return false;
    }
          
    File file = new File(copyName);
    if (file.exists() && failifexist) 
    {
      System.out.println("Error: Output file exists");
      try { source.close(); } catch (IOException ee) {}
      return false;
    }
         
    OutputStream copy;
    try 
    {
      copy = new FileOutputStream(copyName);
    } 
    catch (IOException e) 
    {
      System.out.println("Error: Can't open output file \"" + copyName + "\".");
      try { source.close(); } catch (IOException ee) {}
      return false;
    }
        
    try 
    {
      byte buf[] = new byte[1024];
      int len;
      while ((len = source.read(buf)) > 0) copy.write(buf, 0, len);
      source.close();
      copy.close();
      return true;
    } 
    catch (Exception e) { return false; }
    finally
    {
      // Closing again after the explicit closes in the try is harmless for these streams.
      try { source.close(); } catch (IOException e) {}
      try { copy.close(); } catch (IOException e) {}
    }
  }
 
  /**
   * Overwrites the target; println adds a trailing line separator after the contents, and on
   * non-Windows the file is made executable.
   */
  private static void writeLinuxScript(String scriptpath, String contents)throws IOException, InterruptedException 
  {
    PrintStream out = new PrintStream(new FileOutputStream(scriptpath));
    out.println(contents);
    out.close();
    if ( !windows )
	{
	  File fl = new File(scriptpath);
	  fl.setExecutable( true );
	}
  }    
 
  private static void  extractFile(String name, String outfilepath) throws IOException 
  {
    File target = new File(outfilepath);
    // Returning early keeps an existing file as it is, even if its contents differ from the
    // resource.
    if (target.exists()) 
    {
      // Do not overwrite existing file
      return;
    }
  
    FileOutputStream out = new FileOutputStream(target);
    try
    {
      ClassLoader cl = install.class.getClassLoader();
      // The resource is looked up through install's own class loader, so it must sit on the same
      // classpath as the installer.
      InputStream in = cl.getResourceAsStream(name);
      byte[] buf = new byte[8192];
      int len;
      while ((len = in.read(buf)) != -1) 
	  {
        out.write(buf, 0, len);
      }
      in.close();
    }
    finally
    {
      out.close();
    }
  }              
  
  /**
   * On Windows, except for tar.exe, the program runs through cmd /C with path and parameters as
   * separate array elements; elsewhere they are joined and tokenized by exec(String). A non-zero
   * exit code becomes an IOException.
   */
  static void runApp(String fullpath, String pars) throws IOException
  {
	String torun = "not initialized";
	try
    {
      Runtime run  = Runtime.getRuntime();
      if (windows && fullpath.indexOf("tar.exe")==-1)
	  {
  	    System.out.println("win running process=[" + fullpath +" " + pars + "]");
        String[] command = new String[4];
        command[0] = "cmd";
        command[1] = "/C";
        // Strips the leading slash of URL-style Windows paths, e.g. "/C:/x/app.bat" becomes
        // "C:/x/app.bat".
        if (fullpath.charAt(0)=='/' && fullpath.charAt(2)==':') fullpath = fullpath.substring(1);
		command[2] = fullpath;
        command[3] = pars;
        Process pr = run.exec(command);
        BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
        String line;
        // drain the output so the process does not block
        while ((line = buf.readLine()) != null) 
		{
        }
        // waitFor returns the exit code, so exitValue repeats the same number.
        if (pr.waitFor() != 0) throw new IOException("exit code " + pr.exitValue());
      }
      else
	  {
	      torun = fullpath + " " + pars;
  	      System.out.println("lin running process=[" + torun + "]");
          Process pr = run.exec(torun);
          BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
          String line;
          // drain the output so the process does not block
          while ((line = buf.readLine()) != null) 
		  { 
          }
          if (pr.waitFor() != 0) throw new IOException("exit code " + pr.exitValue());
	  }
    }   
    catch (Exception e)
    {
       // Failures, a non-zero exit code among them, are printed and passed on to the caller. On the
       // Windows branch torun is never set, so the message shows its placeholder text.
       System.out.println( "Exception running [" + torun + "]" + e.getMessage() ); 
       throw new IOException("[" + fullpath + " " + pars + "] " + e.getMessage());
    }
  }		
 
  /**
   * Recursively mirrors a directory: each missing directory level is created with mkdir as the
   * walk descends, files are copied with REPLACE_EXISTING, and files already in the destination
   * but absent from the source stay.
   */
  static void copyFolder(File sourceFolder, File destinationFolder) throws IOException 
  {
    if (sourceFolder.isDirectory()) 
	{
      if (!destinationFolder.exists()) 
	  {
        destinationFolder.mkdir();
        System.out.println("Directory created :: " + destinationFolder);
      }

      String files[] = sourceFolder.list();

      for (String file : files) 
	  {
        File srcFile = new File(sourceFolder, file);
        File destFile = new File(destinationFolder, file);
        copyFolder(srcFile, destFile);
      }
    }
	else 
	{
      Files.copy(sourceFolder.toPath(), destinationFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
      System.out.println("File copied :: " + destinationFolder);
    }
  }  
  
  /**
   * On Windows the factor is DPI/96, e.g. 144 dpi gives 1.5, with no lower bound; elsewhere it is
   * screen width/1920 floored at 1.0, e.g. 2560 gives 1.333 and 1366 gives 1.0.
   */
  static void AdjustFonts()
  {
	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    if (windows) 
    {
      capsfontkoef = Toolkit.getDefaultToolkit().getScreenResolution()/96.0;
	}
	else
	{
      capsfontkoef = dim.width/1920.0;
      if (capsfontkoef<1.0) capsfontkoef = 1.0;
	}  
	System.out.println("** Fonts koef=" + capsfontkoef);  
	IncreaseGlobalFonts( capsfontkoef );	
  }
  
  static void IncreaseGlobalFonts( double kf )
  {
	// Factors within 0.01 of 1 leave fonts unchanged.
	if ( kf > 0.99 && kf < 1.01) return;  
    Set keySet = UIManager.getLookAndFeelDefaults().keySet();
    Object[] keys = keySet.toArray(new Object[keySet.size()]);
	for ( int i = 0; i < keys.length; i++ )
	{
	  Object key = keys[i];
	  // Only look-and-feel keys whose name contains "font" in any case are scaled.
	  if (key != null && key.toString().toLowerCase().contains("font")) 
	  {
		Font font = UIManager.getDefaults().getFont(key);
		if (font != null) 
		{
		  // The new size is truncated, e.g. 12 at 1.333 gives 15.99 and so 15.
		  int newSize = (int) (kf * font.getSize());
		  font = font.deriveFont((float)newSize);
		  // UIManager.put overrides the look-and-feel value, so only components created after this
		  // call pick up the larger fonts.
		  UIManager.put(key, font);
        }
      }
	}		  	  
  }	  
    
  /**
   * Opens a centered, always-on-top window with the text; the caller must hide and dispose it. At
   * factor 1.5 it is 675x172 pixels (115*1.5 truncated) with an 18-point bold font.
   */
  public static JWindow showSplash( String text )
  {  
    JWindow jwn = new JWindow();
	
    JPanel content = (JPanel)jwn.getContentPane();
    content.setBackground(Color.white);
 
    int width = (int)( 450.0 * capsfontkoef );
    int height = (int)( 115.0 * capsfontkoef );
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    int x = (screen.width-width)/2;
    int y = (screen.height-height)/2;
    jwn.setBounds(x,y,width,height);
 
    JLabel copyrt = new JLabel(text, JLabel.CENTER);
    copyrt.setFont(new Font("Sans-Serif", Font.BOLD, (int)( 12.0 * capsfontkoef )));
    content.add(copyrt, BorderLayout.CENTER);
    Color oraRed = new Color(156, 20, 20,  255);
    content.setBorder(BorderFactory.createLineBorder(oraRed, 10));
	jwn.setAlwaysOnTop(true);
    jwn.setVisible(true);	
    return jwn;
  }  
  
  public static int indexOfIgnoreCase(String textToSearch, String pattern, int fromIndex) 
  {
    int n = pattern.length();
    // The loop runs only while the whole pattern still fits after fromIndex; e.g. "abcABC", "C", 0
    // returns 2.
    while ((textToSearch.length() > fromIndex + n - 1)) 
	{
      if (textToSearch.regionMatches(true, fromIndex, pattern, 0, n))return fromIndex;
	  else fromIndex += 1;            
    }	
    return -1;
  } 

  static int myIndexOf(String searchInString, String searchForString, int k, boolean ignorecase)
  {
    // Delegates to String.indexOf when case matters, otherwise to the region scan above.
    if (!ignorecase) return searchInString.indexOf(searchForString,k);
	else return indexOfIgnoreCase(searchInString,searchForString,k);
  }  
  
  static String replaceStringInString(String sourcestr, String toreplace, String replacewith, boolean ignorecase)
  {
	String ret = sourcestr;
	int k = 0;
	int trlen = toreplace.length();
	while (true)
	{
      // The search resumes at the start of the inserted text, so text formed by the replacement
      // joined with what follows is matched again: replacing "%25" with "%" turns "%2525" into
      // "%25" and then into "%".
      k = myIndexOf(ret, toreplace , k, ignorecase);
	  if (k==-1) return ret;
	  ret = ret.substring(0,k) + replacewith + ret.substring(k+trlen);
	}
  }
    
  /**
   * Decodes a fixed set of percent escapes, hex case-insensitive, and turns every '+' into a
   * space. Order matters: %25 is decoded after %21, so "%2521" ends as "%21".
   */
  static String replaceBadWebSymbols(String parbuffer)
  {                                      	
	parbuffer = replaceStringInString(parbuffer,"%21","!", true); 	  
	parbuffer = replaceStringInString(parbuffer,"%20"," ", true);	
	parbuffer = replaceStringInString(parbuffer,"%40","@", true);	  	   
	parbuffer = replaceStringInString(parbuffer,"%3A",":", true);	  
	parbuffer = replaceStringInString(parbuffer,"%5C","\\", true);	  
	parbuffer = replaceStringInString(parbuffer,"%26","&", true);	 
	parbuffer = replaceStringInString(parbuffer,"%25","%", true);	
	parbuffer = replaceStringInString(parbuffer,"%23","#", true);	  
	
	parbuffer = replaceStringInString(parbuffer,"%2F","/", true);	
	parbuffer = replaceStringInString(parbuffer,"+"," ", true);	
	
	return parbuffer;       
  }  
  // ----------------------------------------------
  static String getcurrdir()  // directory the install class was loaded from
  { 
	// The resource path is cut before the first "install.", e.g. "/opt/pkg/install.class" gives
	// "/opt/pkg", and "file:/opt/pkg/install.jar!/install.class" also gives "/opt/pkg" because the
	// jar name holds the first match.
	String cpath = install.class.getClassLoader().getResource("install.class").getPath();
	if (cpath.startsWith("file:")) cpath = cpath.substring(5);
    // Resource paths are URL-encoded, so escapes such as %20 are turned back into characters.
    cpath = replaceBadWebSymbols(cpath);
	int i = cpath.indexOf("install.");
    String rootdir = cpath.substring(0,i-1);
    System.out.println("installing from=["+rootdir+"]");	
    return rootdir;
  }
  // ----------------------------------------------
  // runs a shell command and returns its non-empty output lines (stdout, then stderr)
  static Vector runCommand(String commstr, String currdir)
  { 
	// Names starting with '@' are resolved through FILES.get_full_name; "." or "" for the
	// directory mean the JVM's working directory.
	if ( currdir != null )
	{
	  if ( !currdir.equals("")	 && currdir.charAt(0) == '@') currdir = FILES.get_full_name(currdir); 
      if ( !commstr.equals("")   && commstr.charAt(0) == '@') commstr = FILES.get_full_name(commstr); 	
      if ( currdir.equals(".") || currdir.equals("")) currdir = System.getProperty("user.dir");	  // no destination directory defined
	}  
	
    // Caps collected lines; ping gets "-c 1" off Windows or loses "-t" on Windows, and ping,
    // pagers, tail and top are capped at 20.
    int limitoutput = 100;	  
	boolean emptycommand = false;
    Vector ret = new Vector(10, 2);
    String line;
	String cmdline = "";
    Runtime run = Runtime.getRuntime();  
	BufferedReader br = null;
	int i, n_lines = 0;
	
	if ( commstr.startsWith("ping ") )
	{
	  if ( windows ) commstr = commstr.replaceAll("-t ", "");
	  else commstr = commstr.replaceAll("ping ", "ping -c 1 ");
	  
	  limitoutput = 20;	  
	}
	
	if ( commstr.startsWith("vi ")|| commstr.startsWith("more ")|| commstr.startsWith("less ") 
	|| commstr.startsWith("tail ") || commstr.startsWith("top") )
	{
	  limitoutput = 20;	  
	}	
	
	String[] cmdarray = new String[ 4 ]; 
	
	if ( windows )
	{
	  // An empty command becomes "cd", which on Windows prints the current directory.
	  if ( commstr.equals("")) { emptycommand = true; commstr = "cd"; }
	  if ( currdir == null ) cmdline = "cmd /C \"" + commstr + "\"";
	  else cmdline = "cmd /C \"cd \"" + currdir  + "\" & " + commstr + " & cd\"";
	}
	else
	{
	  if ( commstr.equals("")) 
	  { 
		emptycommand = true; 
		if (currdir != null) commstr = "cd " + currdir;
		else commstr = "cd";
	  }
	  
	  cmdarray[0] = "/bin/sh";
  	  cmdarray[1] = "-c";
	  // With a directory, the command runs after cd and ends with pwd, so the last output line is
	  // the directory the command ended in.
	  if ( currdir != null ) cmdarray[2] = "cd " + currdir + ";" + commstr + ";pwd"; else cmdarray[2] = commstr;
	  cmdarray[3] = "";
	  cmdline = commstr; 
	}	  
		
	try 
	{
   	  Process pr;
	  // Only Linux uses the /bin/sh array; other non-Windows systems run the plain commstr through
	  // exec(String), which splits it at whitespace without a shell and without the cd/pwd
	  // wrapper.
	  if ( linux ) pr = run.exec( cmdarray ); else pr = run.exec( cmdline ); 
      
      for (i = 0; i < 2; i++)
      {
        if (i==0) br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
	    else br = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
	      
	    while((line=br.readLine()) != null)
        {
		  // Control characters become spaces and blank lines are dropped, so only text lines are
		  // returned.
		  line = line.replace('\n', ' ');
          line = line.replace('\r', ' ');	  
		  line = line.replace('\t', ' ');
		  line = line.replace('\b', ' ');
		  line = line.trim();
		  if (line.equals("")) continue;
          ret.add(line);	   	
		  n_lines++;
		  // The count spans both streams: stdout adds at most limitoutput+1 lines, and once that
		  // cap is hit stderr adds at most one more.
		  if (n_lines>=limitoutput+1) break;
	    }
        br.close();  // Since we are not going to process the input stream further, we must close it
	  }   
	  // On Linux the process is awaited after its output is read, so long output on stdout cannot
	  // block it; stderr is read only once stdout has ended.
	  if ( linux ) pr.waitFor();
    } 
    catch(Exception ee)
    {
      // Any exception yields null, which callers test before using the result.
      System.out.println( "exception in runCommand=" + ee.getMessage() );
	  return null;
    }
    return ret;
  } 	
}
