// Stand-in for the installer toolkit's dialog helper, which the host installer provides and which
// can't be had here: it shows each dialog on the console and reads the chosen button's code from
// standard input. Only the members that MSI_Director calls.
package com.mentor.install.toolkit.customdialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectorHelper
{
   public static final String PROPERTY_HEADER = "header";
   public static final String PROPERTY_BTN_SET = "buttonSet";
   public static final String PROPERTY_BTN_SET_FOCUS = "buttonSetFocus";
   public static final String PROPERTY_TIMEOUT = "timeout";
   public static final String PROPERTY_WIZARD = "wizard";
   public static final String PROPERTY_UNRESIZABLE = "unresizable";
   public static final String PROPERTY_FORCE_PAGE_REPACKING = "forcePageRepacking";
   public static final String PROPERTY_PREFERRED_WIDTH = "preferredWidth";
   public static final String PROPERTY_PREFERRED_HEIGHT = "preferredHeight";

   private static final String[] BUTTON_NAMES = { "", "Back", "Next", "Yes", "No", "", "Cancel", "OK", "Finish" };
   private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

   private static final Map<String, String> properties = new HashMap<String, String>();
   private static BufferedReader answers;

   public static void init()
   {
      if(answers == null)
      {
         answers = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      }
   }

   public static void setProperty(String key, String value)
   {
      properties.put(key, value);
   }

   public static void clearProperties()
   {
      properties.clear();
   }

   public static int showDialog(String resource)
   {
      return showDialog(resource, new HashMap<String, String>());
   }

   public static int showDialog(String resource, Map<?, ?> values)
   {
      try(InputStream in = ClassLoader.getSystemResourceAsStream(resource))
      {
         if(in == null)
         {
            return -1;
         }
         if(resource.endsWith(".png"))
         {
            System.out.println("[image " + resource + "]");
            return 0;
         }

         Map<String, String> dialog = new HashMap<String, String>(properties);
         for(Map.Entry<?, ?> e : values.entrySet())
         {
            dialog.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
         }

         String template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
         Matcher m = PLACEHOLDER.matcher(template);
         StringBuffer page = new StringBuffer();
         while(m.find())
         {
            m.appendReplacement(page, Matcher.quoteReplacement(dialog.getOrDefault(m.group(1), "")));
         }
         m.appendTail(page);
         System.out.println("\n" + page.toString().replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").trim());

         int set = Integer.parseInt(dialog.getOrDefault(PROPERTY_BTN_SET, "0"));
         int focus = Integer.parseInt(dialog.getOrDefault(PROPERTY_BTN_SET_FOCUS, "0"));
         StringBuilder buttons = new StringBuilder();
         for(int bit = 0; bit < BUTTON_NAMES.length; bit++)
         {
            int code = 1 << bit;
            if((set & code) != 0)
            {
               buttons.append(" [").append(code).append("] ").append(BUTTON_NAMES[bit]).append(code == focus ? "*" : "");
            }
         }
         System.out.println(buttons.toString().trim());

         init();
         while(true)
         {
            System.out.print("> ");
            System.out.flush();
            String line = answers.readLine();
            if(line == null)
            {
               return -1;
            }
            line = line.trim();
            int code = line.isEmpty() ? focus : line.matches("\\d{1,4}") ? Integer.parseInt(line) : 0;
            if(Integer.bitCount(code) == 1 && (set & code) != 0)
            {
               return code;
            }
         }
      }
      catch(IOException ioe)
      {
         interceptError(ioe);
         return -1;
      }
   }

   public static void dismiss()
   {
      // A console dialog is gone once its answer is read; there is nothing left to take down.
   }

   public static void interceptError(Throwable t)
   {
      System.err.println("Installer error: " + t);
   }
}
