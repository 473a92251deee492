/*
 * Runs an installer front end as a chain of DirectorHelper dialogs, choosing its role from its
 * arguments: a please-wait dialog, a splash dialog, or the full install. The full install reads
 * product strings from a properties file in the package, loops on a welcome dialog, checks
 * isVersionSupported(2, 6), then builds and starts the install through MSITK_DirectorProxy.
 * Afterwards it may install hardware key drivers and offer a reboot, or it shows a finish dialog
 * and launches a licensing wizard. The same jar is relaunched as a child process, with no
 * arguments for the splash and with -wait for the please-wait dialog. Static fields share the
 * product strings and the processor variables between the methods.
 */
import com.mentor.install.toolkit.MSITK_DirectorProxy;
import com.mentor.install.toolkit.customdialogs.DirectorHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Properties;

public class MSI_Director
{

   /**
    * Set by readVersionStrings before any dialog is built; every dialog helper reads these fields
    * rather than taking parameters.
    */
   private static String productVersion = "";
   private static String product = "";
   private static String productFullName = "";
   private static String targetPath = "";
   /**
    * Filled only by isRunningOn64BitMachine, and only when the matching environment key is found,
    * so they stay null otherwise and keep any earlier value on a later call.
    */
   private static String procArch;
   private static String procArch64;
   
   /**
    * Expects dirPath to end with a separator, since "tmp/..." is appended directly. If the file
    * cannot be read, the error is printed and every field takes its default, for example
    * productVersion "10.1" with no targetPath entry gives "C:\Modeltech_10.1", and an empty file
    * gives product "" and productFullName " ".
    */
   private static void readVersionStrings(String dirPath)
   {

      // Read the MIPModelSim.properties file and get the version strings from there
      java.util.Properties p = new java.util.Properties();
      java.io.File f = new java.io.File(dirPath+"tmp/MIPModelSim.properties");

      try(java.io.FileInputStream in = new java.io.FileInputStream(f)) { p.load(in); }
      catch(java.io.IOException ioe) { ioe.printStackTrace(); }

      productVersion = p.getProperty("productVersion", "");
      product = p.getProperty("product", "");
      // The default is computed from product and productVersion, so those two lines must stay
      // before this one.
      productFullName = p.getProperty("productFullName", product + " " + productVersion);
      targetPath = p.getProperty("targetPath", "C:\\Modeltech_" + productVersion);
      
   }


   public static void main(String[] args)
   {

      String sourcePath = null;
      boolean waitMode = false;


      // Check for the source argument
      if(args.length >= 1)
      {
         // The bound stops one short so args[argc + 1] always exists; a trailing "-src" with no
         // value is ignored, and only the first "-src" counts because of the break.
         for(int argc = 0; argc < (args.length - 1); argc++)
         {
            if(args[argc].equalsIgnoreCase("-src"))
            {
               sourcePath = args[argc + 1];
               break;
            }
         }


         // Check for wait mode argument
         if(args[0].equalsIgnoreCase("-wait"))
         {
            waitMode = true;
         }
      }


      // Get the MGI PID from the environment
      String mgi_pid = System.getenv("MG_INSTALL_PID");


      // Use installData to figure out where this 'installation' is being
      // carried out
      java.net.URL url = ClassLoader.getSystemResource("installData.xml.gz");

      // Get the absolute path (from within the file system of course), of the installData.xml.gz file.
      // This will get you the root path of the installer package's files.  Just go up one path
      String input = "";
      try
      {
         java.net.URL insDataLoc = new java.net.URL(url, "../");
         input = insDataLoc.toURI().getPath();

         // Remove any leading '/'s
         while(input.length() > 0 && input.charAt(0) == '/')
         {
            input = input.substring(1);
         }
      }
      catch(Exception e)
      {
         // On failure input stays "", so the properties file and the executables are then looked
         // up relative to the working directory.
         DirectorHelper.interceptError(e);
      }

      DirectorHelper.init();
      DirectorHelper.clearProperties();

      // Read the MIPModelSim.properties file and get the version strings from there
      readVersionStrings(input);


      // Please-wait dialog
      if(waitMode)
      {
         DirectorHelper.setProperty(DirectorHelper.PROPERTY_TIMEOUT, "360000");
         DirectorHelper.showDialog("modelsim_win/pleasewait.png");
         System.exit(0);
      }

      // Splash dialog
      if(sourcePath == null)
      {
         DirectorHelper.showDialog(product.toLowerCase() + "_win/splash.png");
         System.exit(0);
      }

      // Else, start our install...
      DirectorHelper.setProperty(DirectorHelper.PROPERTY_WIZARD, "true");
      DirectorHelper.setProperty(DirectorHelper.PROPERTY_UNRESIZABLE, "true");
      DirectorHelper.setProperty(DirectorHelper.PROPERTY_FORCE_PAGE_REPACKING, "false");
      DirectorHelper.setProperty(DirectorHelper.PROPERTY_PREFERRED_WIDTH, "740");
      DirectorHelper.setProperty(DirectorHelper.PROPERTY_PREFERRED_HEIGHT, "580");


      // A little code to spawn a second process of MSI_Director
      String directorJar = input + "/tmp/" + (mgi_pid == null ? "" : mgi_pid) + "/MSI_Director.jar";
      String javaExe = input + "JRE/bin/java.exe";
      // Waiting here means the wizard does not open until the splash child process has exited.
      execute(new String[] {javaExe, "-jar", directorJar}, true);
      // End spawn code

      // Show the welcome dialog until Next (4) is chosen
      int retval = -1;
      // The welcome dialog offers button set 68, which is 64 + 4, the two codes tested here; any
      // other code that is not handled below just shows the welcome again.
      while(retval != 4)
      {
         retval = showWelcome();

         // Cancel asks for confirmation with button set 258 (256 + 2); only 256 exits, so any
         // other answer falls through and the loop shows the welcome dialog again.
         if(retval == 64)
         {
            retval = DirectorHelper.showDialog(
               "modelsim_win/outputDialog.html",
               new java.util.HashMap()
               {
                  {
                     put(DirectorHelper.PROPERTY_HEADER, "Cancelling The Setup Process");
                     put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
                     put("messagePrompt", "You are about to cancel the setup process.<br><br><br><br>Click Finish to proceed");
                     put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(258));
                     put(DirectorHelper.PROPERTY_BTN_SET_FOCUS, Integer.toString(256));
                  }
               });

            if(retval == 256)
            {
               System.exit(0);
            }
         }


         // -1 is also checked after the cancel dialog, so a missing resource there ends the
         // install the same way.
         if(-1 == retval)
         {
            DirectorHelper.showDialog(
               "basic_templates/outputDialog.html",
               new java.util.HashMap()
               {
                  {
                     put(DirectorHelper.PROPERTY_HEADER, "Install Failed.");
                     put("messagePrompt", "Could not locate custom resources needed to display dialogs.");
                     put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(128));
                  }
               });

            System.exit(0);
         }

      }

      DirectorHelper.dismiss();


      // Version check
      final boolean supported = MSITK_DirectorProxy.getInterface().isVersionSupported(2, 6);

       if(!supported)
       {
           DirectorHelper.showDialog(
               "modelsim_win/outputDialog.html",
               new java.util.HashMap()
               {
                   {
                       put(DirectorHelper.PROPERTY_HEADER, "Install Failed.");
                       put("messagePrompt", "An incompatable version of the Mentor Graphics Installer exists on this system.<br><br>Please re-execute this installer with the \"-force\" command line argument.");
                      put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
                       put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(128));
                   }
               });

           System.exit(0);
       }

       else
       {
      
           // The order matters: the install set is created from sourcePath, the MIB file from the
           // same source is parsed into it, the target from the properties file is set, and only
           // then is the install started.
           MSITK_DirectorProxy.getInterface26().createInstallSet(sourcePath, true, false, true);
           MSITK_DirectorProxy.getInterface26().installSetParseMIBFile(sourcePath);
           MSITK_DirectorProxy.getInterface26().setTargetText(targetPath);
           MSITK_DirectorProxy.getInterface26().createAndStartInstall();

           // If the install was cancelled, just exit
           if(MSITK_DirectorProxy.getInterface26().isInstallCancelled())
           {
               System.exit(0);
           }
           
           
           // Make sure temporary scripts are deleted
           String tmpTarget = MSITK_DirectorProxy.getInterface26().getSessionTarget();
           (new java.io.File(tmpTarget + "/postinstall.bat")).delete();
           (new java.io.File(tmpTarget + "/desktopShortcut.bat")).delete();
      
           // Install hardkey drivers if the user wants to...
           if(productFullName.indexOf("Starter") < 0)
           {
               final String MSG_FMT = ""
                   + "Do you have a <b>HW security key attached to the parallel port or USB port</b> on your computer to enable licensing?<br><br>"
                   + "If you <b>get your license from another machine or use an ethernet address</b> for your license, you should <b>choose \"No\"</b>.  If you do have a HW security key it requires a software driver.<br><br><b>Choose \"Yes\" to install the drivers for the hardware keys</b> that can be used with " + product + ". We recommend you choose \"Yes\" if you are not certain that your driver is up-to-date.<br><br>"
                    + "<b>If you choose \"Yes\", you will need to RESTART your computer after completing "+ product +" installation.</b>"
                    +"<br><br><b>NOTES:</b><br>"
                   +"If you already have older drivers installed on this computer then the installation program will uninstall those"
                   +" and will automatically install the new drivers after you reboot your computer.<br><br>"
                   +"    <b>If prompted, please select the default responses.</b>";

               if(checkYesNo(
                       "modelsim_win/outputDialog.html",
                       "Install Hardware Security Key Driver",
                       MSG_FMT))
               {
                   // Take dialog down
                   DirectorHelper.dismiss();

                   // Spawn a new dialog
                   Process dialogProc = null;
                   try {
                       dialogProc = Runtime.getRuntime().exec(new String[] {javaExe, "-jar", directorJar, "-wait"});
                   }
                   catch (Throwable t) {
                       try {
                           DirectorHelper.interceptError(t);
                       }
                       catch (Throwable td) {
                           // ignored
                       }
                   }

                   // Run dongle_setup to install the dongle driver
                   execute(new String[] {input + "pcls/dongle_setup.exe", "-type", "9"}, true);
                   
                   // Run msiexec to install dallas401 driver (32-bit Vista only)
                   if(isRunningOnVista() && !(isRunningOn64BitMachine()))
                     execute(new String[] {"msiexec.exe", "/i", tmpTarget+"\\drivers\\dallas401.msi", "/qn", "/norestart"}, true);

                   if (dialogProc != null) {
                       dialogProc.destroy();
                   }

                   // Remove RunOnce registry setting.
                   removeRunOnceRegistrySetting();

                   // Reboot dialog
                   final String REBOOT_MSG_FMT = ""
                       + "You need to perform a reboot before you can continue the rest of the setup process."
                       + "<br><br><br><br><br>"
                       + "<div align=center>Reboot now?</div>";

                   if(checkYesNo("modelsim_win/outputDialog.html","Reboot Needed",REBOOT_MSG_FMT))
                   {  execute(new String[] {input +"bin/msi_rb32.exe", "-silent"}, false);  }
                   else {
                       // A "64" anywhere in the product name selects the shorter finish text with
                       // no license wizard reminder.
                       if (product.indexOf("64") >=0 )
                           showFinish("Setup for " + product + " will be complete after reboot.");
                       else
                           showFinish("Please make sure to run the " + product + " License Wizard after rebooting the machine.");
                   }

               }
               else
               {
                   // The wizard below is still launched for products with "64" in the name, even
                   // though the message differs.
                   if (product.indexOf("64") >=0 )
                       showFinish("Setup for " + product + " is now complete.");
                   else
                       showFinish("Setup will now launch the " + product + " License Wizard to assist you in setting up your licensing options.");

                   // The spaces around " PE " and " DE " make these match only as separate words
                   // in the full name, so a name merely containing "DE" inside a word picks the
                   // win32 wizard.
                   if(productFullName.indexOf(" PE ") >= 0 || productFullName.indexOf(" DE ") >= 0) 
                       execute(new String[] {tmpTarget + "/win32pe/wizard.exe"}, false);
                   else
                       execute(new String[] {tmpTarget + "/win32/wizard.exe"}, false);

               }
           }else {
               showFinish("Setup will now launch the " + product + " License Wizard to assist you in setting up your licensing options.");
               execute(new String[] {tmpTarget + "/win32pe_starter/wizard.exe"}, false);
           }
           
    
       }


       System.exit(0);

   }



   /**
    * When wait is true the call returns only after the child exits, and its exit code is ignored.
    * Any failure, including an interrupted wait, goes to interceptError, and any error thrown by
    * that handler is swallowed so the install flow continues.
    */
   private static void execute(String[] command, boolean wait)
   {
      Process proc = null;

      try
      {
         // Each element is passed as one argument, so a path containing spaces stays whole.
         proc = Runtime.getRuntime().exec(command);
         if(wait)
         {
            proc.waitFor();
         }
      }
      catch(Throwable t)
      {
         try
         {
            DirectorHelper.interceptError(t);
         }
         catch(Throwable t1)
         {
            // ignored
         }
      }
   }






   /**
    * Returns the raw code of the pressed button, or -1 as main treats it, for the caller's loop;
    * focus starts on Next (4).
    */
   private static int showWelcome()
   {
      final String MSG_FMT = ""
         + "This program will install " + product +" on your computer.\t\t\t\t"
         + "<br><br>"
         + "\t\t\t\tIt is strongly recommended that you exit all Windows programs before running this Setup program.<br>"
         + "\t\t\t\t<br>"
         + "\t\t\t\tClick Cancel to quit Setup and then close any programs you have running. Click Next to continue with the Setup program.<br>"
         + "\t\t\t\t<br>"
         + "\t\t\t\t<br>"
         + "\t\t\t\t\t<br>"
         + "\t\t\t\t<br>"
         + "\t\t\t\tWARNING: This program is protected by copyright laws and international treaties.<br>"
         + "\t\t\t\t<br>"
         + "\t\t\t\tUnauthorized reproduction or distribution of this program, or any portion of it, may result in severe civil and criminal penalities, and will be prosecuted to the maximum extent possible under law.";

      return DirectorHelper.showDialog(
         "modelsim_win/outputDialog.html",
         new java.util.HashMap()
         {
            {
               put(DirectorHelper.PROPERTY_HEADER, "Welcome to " + productFullName);
               put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
               put("messagePrompt", MSG_FMT);
               put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(68));
               put(DirectorHelper.PROPERTY_BTN_SET_FOCUS, Integer.toString(4));
            }
         });
   }


   /**
    * header and prompt are final because the anonymous map initializer reads them. Button set 24
    * is 16 + 8, and only 8 counts as yes; every other code, including -1, returns false.
    */
   private static boolean checkYesNo(String dialogFile, final String header, final String prompt)
   {
      final int retCode = DirectorHelper.showDialog(
         dialogFile,
         new java.util.HashMap()
         {
            {
               put(DirectorHelper.PROPERTY_HEADER, header);
               put("messagePrompt", prompt);
               put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
               put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(24));
            }
         });

      return (retCode == 8);
   }


   /**
    * Shows a single-button (128) dialog and discards its return code, so it only blocks until
    * dismissed.
    */
   private static void showFinish(String message)
   {
      DirectorHelper.showDialog(
         "modelsim_win/outputDialog.html",
         new java.util.HashMap()
         {
            {
               put(DirectorHelper.PROPERTY_HEADER, product + " Setup Complete");
               put("messagePrompt", message);
               put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
               put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(128));
            }
         });
   }
   
   
   /**
    * Resolves msi_cmd.exe relative to the package's data directory. For example,
    * "/C:/pkg/bin/msi_cmd.exe" becomes "\C:\pkg\bin\msi_cmd.exe" and then "C:\pkg\bin\msi_cmd.exe"
    * after the first character is dropped.
    */
   public static String getMSICommander()
   {
     java.net.URL url = ClassLoader.getSystemResource("installData.xml.gz");
     String path = null;

     try
     {
       java.net.URL insDataLoc = new java.net.URL(url, "../bin/msi_cmd.exe");
       // The URI's path is decoded, so percent-escaped characters such as %20 become plain again.
       path = insDataLoc.toURI().getPath();
     }
     catch(Exception e)
     {
       e.printStackTrace();
     }

     // On windows we need to change forward slashes to backslashes
     String msicmd = path.replace('/','\\');
     
     // On windows, remove first \
     msicmd = msicmd.substring(1,msicmd.length());
     
     return msicmd;
  
    }

    /**
     * Reads the processor variables by dumping the environment through cmd rather than
     * System.getenv, then parsing the dump as a properties file.
     */
    public static boolean isRunningOn64BitMachine(){
      StringBuffer resultBuffer = new StringBuffer("");
      getMSICommander();
      try {
        // Dump the environment variables to a temporary file
        File envTmpFile = File.createTempFile("env", "log");
        envTmpFile.deleteOnExit();
        // The ">" is handed to cmd.exe, which performs the redirection; waitFor makes sure the
        // file is complete before it is read.
        Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c", "set", ">", envTmpFile.getAbsolutePath()}).waitFor();
        BufferedReader fileOutReader = new BufferedReader
            (new FileReader(envTmpFile));
          String line=null;

          while ((line=fileOutReader.readLine())!=null){
              resultBuffer.append(line);
              resultBuffer.append(
                      System.getProperty("line.separator")
                  );
          }
          if (fileOutReader != null) fileOutReader.close();

      } catch (Exception ex) {
          ex.printStackTrace();
      }

      File envModTmpFile = null;
      
      try {
          // Rewrite the environment with forward slashes so it loads as properties
          envModTmpFile=File.createTempFile("env_Mod","log");
          envModTmpFile.deleteOnExit();
          BufferedWriter benvLog = new BufferedWriter(new FileWriter(envModTmpFile));
           String line=resultBuffer.toString();
          // Properties.load treats a backslash as an escape, so a value such as C:\temp would
          // otherwise lose its backslash and turn "\t" into a tab. Each "NAME=value" line of the
          // set output becomes one key and value.
          String slashConvert = line.replace('\\','/');
          benvLog.write(slashConvert);
          if (benvLog   != null) benvLog.close();
          Properties prop = new Properties();
          try(FileInputStream in = new FileInputStream(envModTmpFile)) { prop.load(in); }
          Enumeration keyList = prop.keys();
          while( keyList.hasMoreElements() )
          {
            Object key = keyList.nextElement();
            // Matching ignores case, so a key spelled with different capitals still sets the
            // field.
            if ( key.toString().compareToIgnoreCase("PROCESSOR_ARCHITECTURE")== 0)
            {
              procArch = prop.getProperty(key.toString());
            }
            if ( key.toString().compareToIgnoreCase("PROCESSOR_ARCHITEW6432")== 0)
            {
              procArch64 = prop.getProperty(key.toString());
            }

          }

      } catch (Exception ex) {
          ex.printStackTrace();
      }
      // procArch stays null if PROCESSOR_ARCHITECTURE was not found, and the machine then counts as
      // 64-bit.
      // Only a plain x86 process with no WOW64 variable counts as 32-bit; a 32-bit JVM on a 64-bit
      // OS sees PROCESSOR_ARCHITEW6432 set and returns true.
      if ("x86".equalsIgnoreCase(procArch) && procArch64 == null )
        return false;
      else
        return true;
    }

    /**
     * The comparison needs the whole os.name to equal "Windows Vista", ignoring case.
     */
    public static boolean isRunningOnVista()
    {
      if ((System.getProperty("os.name")).compareToIgnoreCase("Windows Vista") == 0 )
        return true;
      else
        return false;
    }

    /**
     * Runs msi_cmd.exe to remove the DongleDriverWrapper value from the HKEY_LOCAL_MACHINE RunOnce
     * key without waiting for it to finish.
     */
    public static void removeRunOnceRegistrySetting()
    {
      String msiCommander = getMSICommander();
      System.out.println(msiCommander);
      // Each "\\\\" in the Java literal yields two backslash characters in the string passed to
      // msi_cmd.exe.
      String regPath="SOFTWARE\\\\Microsoft\\\\Windows\\\\CurrentVersion\\\\RunOnce";
      String regKey = "DongleDriverWrapper";

        String[] args = {msiCommander, "-unsetRegistry", regPath, regKey, "HKEY_LOCAL_MACHINE"};

      try {
            // The process is not waited on, so main goes straight on to the reboot dialog.
            Runtime.getRuntime().exec(args);
      } catch (Exception e) {
            e.printStackTrace();
      }
    }

}
