/*
 * Turns text of the form shown in parseStroke's format comment into a Swing KeyStroke. deserialize
 * and parseDefault both call parseStroke with the US locale. parseStroke trims the text, drops the
 * repeat part, and splits the modifier list from the key name at the last modifier separator. It
 * then combines parseKeyCode's result with the mask from parseModifiers. Key names resolve through
 * a fixed table or by looking up KeyEvent's VK_ fields.
 */
package app.view;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.swing.KeyStroke;

import A.A.A.properties.ConversionContext;
import A.A.A.properties.ValueConverter2;
import app.util.Locales;
import app.util.Strings;

class KeyStrokeParser extends ValueConverter2
{
   @Override
   public boolean acceptsString(String value, ConversionContext ctx)
   {
      // Every string is accepted here; bad input is rejected only later, inside deserialize, by an
      // exception.
      return true;
   }

   @Override
   public Object deserialize(String value, ConversionContext ctx)
   {
      if (value.getClass() != String.class)
      {
         throw new IllegalArgumentException("Value has to be of type string!");
      }

      // A fixed US locale keeps upper-casing of names independent of the default locale.
      return parseStroke(Locales.getUsLocale(), value);
   }

   final KeyStroke parseStroke(Locale locale, String codeAndMod)
   {
      // [mod]+...+[mod]+code,[repeatCode]
      codeAndMod = codeAndMod.trim();
      // Blank text yields VK_UNDEFINED with no modifiers instead of an error.
      if ("".equals(codeAndMod))
      {
         return KeyStroke.getKeyStroke(KeyEvent.VK_UNDEFINED, 0);
      }

      String repeat;
      String mode;

      // acquire repeat code
      int sep = codeAndMod.indexOf((char) 0x2c);
      // Only the first repeat separator splits; everything after it is discarded.
      if (sep >= 0)
      {
         // has a repeat code; it is not used further
         repeat = codeAndMod.substring(sep + 1).trim();
         codeAndMod = codeAndMod.substring(0, sep).trim();
      }

      // The last separator is used so that everything before it is the modifier list; text ending
      // in a separator leaves an empty key, which parseKeyCode maps to VK_UNDEFINED.
      int plus = codeAndMod.lastIndexOf((char) 0x2b);
      String code;

      if (plus >= 0)
      {
         // has a modifier mask
         mode = codeAndMod.substring(0, plus);
         code = codeAndMod.substring(plus + 1);
      }
      else
      {
         mode = "";
         code = codeAndMod;
      }

      int keyCode;
      keyCode = parseKeyCode(code, locale);
      int exec;
      exec = 0;
      // With no modifier list the mask stays 0.
      if (!Strings.isEmpty(mode))
      {
         // has a modifier mask
         exec = parseModifiers(mode, locale);
      }

      return KeyStroke.getKeyStroke(keyCode, exec);
   }

   final int parseModifiers(String mod, Locale locale)
   {
      int mods = 0;
      String s;

      // Each pass consumes one separator-delimited part, trimmed and upper-cased, so " ctrl "
      // matches CTRL.
      while (mod.length() != 0)
      {
         int p = mod.indexOf((char) 0x2b);
         if (p < 0)
         {
            // no more pluses
            s = mod;
         }
         else
         {
            s = mod.substring(0, p);
         }

         // parse modifier
         s = s.trim().toUpperCase(locale);
         if ("CONTROL".equals(s))
         {
            mods |= KeyEvent.CTRL_DOWN_MASK;
         }
         else if ("CTRL".equals(s))
         {
            mods |= KeyEvent.CTRL_DOWN_MASK;
         }
         else if ("SHIFT".equals(s))
         {
            mods |= KeyEvent.SHIFT_DOWN_MASK;
         }
         else if ("ALT".equals(s))
         {
            mods |= KeyEvent.ALT_DOWN_MASK;
         }
         else if ("ALT_GRAPH".equals(s))
         {
            mods |= KeyEvent.ALT_GRAPH_DOWN_MASK;
         }
         else if ("META".equals(s))
         {
            mods |= KeyEvent.META_DOWN_MASK;
         }
         else if ("SHORTCUT".equals(s))
         {
            mods |= Key.MENU_SHORTCUT_MASK;
         }
         else if ("".equals(s))
         {
            // empty part, nothing to add
         }
         else
         {
            // Any other modifier name aborts parsing with an exception that carries no message.
            throw new UnsupportedOperationException();
         }

         // When p is -1, substring(0) keeps the whole string, so the break below is what ends the
         // loop after the last part.
         mod = mod.substring(p + 1);
         if (p == -1)
         {
            break;
         }
      }

      return mods;
   }

   final int parseKeyCode(String code, Locale locale)
   {
      // Empty key text maps to VK_UNDEFINED rather than failing the lookup.
      if (Strings.isEmpty(code))
      {
         return KeyEvent.VK_UNDEFINED;
      }

      code = code.toUpperCase(locale);
      // A single letter or digit maps straight to its VK_ field, e.g. "a" becomes VK_A.
      if (code.length() == 1)
      {
         char ch = code.charAt(0);
         if (Character.isLetterOrDigit(ch))
         {
            return keyCodeByName("VK_" + code);
         }
      }

      String name;

      // code is already upper-cased with the given locale; this second call uses the default
      // locale.
      name = code.toUpperCase();
      if ("ENTER".equals(name))
      {
         return KeyEvent.VK_ENTER;
      }
      else if ("ESCAPE".equals(name))
      {
         return KeyEvent.VK_ESCAPE;
      }
      else if ("PAGE_UP".equals(name))
      {
         return KeyEvent.VK_PAGE_UP;
      }
      else if ("PAGE_DOWN".equals(name))
      {
         return KeyEvent.VK_PAGE_DOWN;
      }
      else if ("INSERT".equals(name))
      {
         return KeyEvent.VK_INSERT;
      }
      else if ("DELETE".equals(name))
      {
         return KeyEvent.VK_DELETE;
      }
      else if ("BACK_SPACE".equals(name))
      {
         return KeyEvent.VK_BACK_SPACE;
      }
      else if ("SHIFT".equals(name))
      {
         return KeyEvent.VK_SHIFT;
      }
      else if ("CONTROL".equals(name))
      {
         return KeyEvent.VK_CONTROL;
      }
      else if ("ALT".equals(name))
      {
         return KeyEvent.VK_ALT;
      }
      else if ("ADD".equals(name))
      {
         return KeyEvent.VK_ADD;
      }
      else if ("SUBTRACT".equals(name))
      {
         return KeyEvent.VK_SUBTRACT;
      }
      else if ("PLUS".equals(name))
      {
         return KeyEvent.VK_PLUS;
      }
      else if ("MINUS".equals(name))
      {
         return KeyEvent.VK_MINUS;
      }
      else if ("SHORTCUT".equals(name))
      {
         // SHORTCUT takes its code from Key rather than from KeyEvent.
         return Key.MENU_SHORTCUT_KEY_CODE;
      }
      else
      {
         // Any other name is looked up as a KeyEvent field, e.g. F5 resolves via VK_F5.
         return keyCodeByName("VK_" + code);
      }
   }

   public final Object parseDefault(String codeAndMod)
   {
      return parseStroke(Locales.getUsLocale(), codeAndMod);
   }

   static int keyCodeByName(String varId)
   {
      try
      {
         // An exact field-name match is tried first, reading the static int value.
         return KeyEvent.class.getDeclaredField(varId).getInt(null);
      }
      catch (Exception e)
      {
         // fall back to a case-insensitive search
         Field[] varFields = KeyEvent.class.getDeclaredFields();
         for (Field f : varFields)
         {
            if (f.getName().equalsIgnoreCase(varId))
            {
               try
               {
                  return f.getInt(null);
               }
               catch (IllegalAccessException e2)
               {
                  // A matching field that cannot be read ends the scan and falls through to the
                  // exception.
                  break;
               }
            } // if
         }
      }

      // Reached when no field matches; the exception has no message.
      throw new IllegalArgumentException();
   }
}
