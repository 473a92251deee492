// Stand-in for the installer toolkit's install engine, which the host installer provides and which
// can't be had here: the install set is every file under the source folder, and the install copies
// it under the target folder. Only the members that MSI_Director calls.
package com.mentor.install.toolkit;

import com.mentor.install.toolkit.customdialogs.DirectorHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MSITK_DirectorProxy
{
   private static final MSITK_DirectorProxy installer = new MSITK_DirectorProxy();

   private Path source;
   private final List<Path> installSet = new ArrayList<Path>();
   private String target;
   private boolean cancelled;

   public static MSITK_DirectorProxy getInterface()
   {
      return installer;
   }

   public static MSITK_DirectorProxy getInterface26()
   {
      return installer;
   }

   public boolean isVersionSupported(int major, int minor)
   {
      String[] version = System.getProperty("msitk.version", "2.6").split("\\.");
      int have = Integer.parseInt(version[0]);
      return have > major || (have == major && version.length > 1 && Integer.parseInt(version[1]) >= minor);
   }

   public void createInstallSet(String sourcePath, boolean b1, boolean b2, boolean b3)
   {
      source = Paths.get(sourcePath);
      installSet.clear();
   }

   public void installSetParseMIBFile(String sourcePath)
   {
      try(Stream<Path> files = Files.walk(Paths.get(sourcePath)))
      {
         installSet.addAll(files.filter(Files::isRegularFile).collect(Collectors.toList()));
      }
      catch(IOException ioe)
      {
         throw new UncheckedIOException(ioe);
      }
   }

   public void setTargetText(String targetPath)
   {
      target = targetPath;
   }

   public String getSessionTarget()
   {
      return target;
   }

   public boolean isInstallCancelled()
   {
      return cancelled;
   }

   public void createAndStartInstall()
   {
      Map<String, String> page = new HashMap<String, String>();
      page.put(DirectorHelper.PROPERTY_HEADER, "Install");
      page.put("messagePrompt", "Source: " + source + "<br>Target: " + target);
      page.put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(68));
      page.put(DirectorHelper.PROPERTY_BTN_SET_FOCUS, Integer.toString(4));
      cancelled = DirectorHelper.showDialog("basic_templates/outputDialog.html", page) == 64;
      if(cancelled)
      {
         return;
      }

      try
      {
         for(Path file : installSet)
         {
            Path copy = Paths.get(target).resolve(source.relativize(file));
            Files.createDirectories(copy.getParent());
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
         }
      }
      catch(IOException ioe)
      {
         throw new UncheckedIOException(ioe);
      }
   }
}
